package food.togo.mecora.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import food.togo.mecora.data.L
import food.togo.mecora.ui.theme.MecoraTheme

/** Full-area spinner while a screen loads. */
@Composable
fun LoadingState() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = MecoraTheme.current.purple)
    }
}

/** A failed load, with a button that tries again. */
@Composable
fun ErrorRetry(onRetry: () -> Unit) {
    val c = MecoraTheme.current
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(L("Couldn't load. Check your connection."), color = c.ink3, fontSize = 14.sp, textAlign = TextAlign.Center)
        TextButton(onClick = onRetry) { Text(L("Try again"), color = c.purple, fontWeight = FontWeight.Bold) }
    }
}

/** A successful load that had nothing to show. */
@Composable
fun EmptyState(icon: ImageVector, title: String, subtitle: String) {
    val c = MecoraTheme.current
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, modifier = Modifier.size(36.dp), tint = c.purple)
        Text(title, color = c.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
        Text(subtitle, color = c.ink3, fontSize = 13.sp, textAlign = TextAlign.Center)
    }
}
