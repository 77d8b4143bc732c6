package food.togo.mecora.ui.me

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import food.togo.mecora.data.L
import food.togo.mecora.ui.theme.MecoraColors

@Composable
internal fun SearchHintContent(c: MecoraColors, query: MutableState<String>, inner: @Composable () -> Unit) {
    // The hint shows only while the query is empty; inner always renders after it.
    if (query.value.isEmpty()) Text(L("Search languages"), color = c.ink3, fontSize = 15.sp)
    inner()
}
