package food.togo.mecora.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.vector.ImageVector

/** The bottom bar's tabs, in the order the bar shows them. */
enum class Tab(val icon: ImageVector, val title: String) {
    Learn(Icons.Filled.MenuBook, "Learn"),
    Explore(Icons.Filled.AutoAwesome, "Explore"),
    Me(Icons.Filled.Person, "Me"),
}

/** A click target without the ripple. */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = composed {
    clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
}
