package food.togo.mecora.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import food.togo.mecora.data.L
import food.togo.mecora.data.Languages
import food.togo.mecora.ui.theme.MecoraColors
import food.togo.mecora.ui.theme.MecoraTheme

/**
 * A bottom sheet that lists [Languages.all] (filtered by the search box when [showSearch]) for
 * picking one. [excluded], the language chosen on the other side, is greyed; with [showAll] the
 * list is the learning side's, so languages that [isAvailable] refuses show greyed as "Coming soon".
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguageSelectSheet(
    title: String,
    selected: String,
    excluded: String,
    showSearch: Boolean,
    showAll: Boolean,
    isAvailable: (String) -> Boolean,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = MecoraTheme.current
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val query = remember { mutableStateOf("") }
    val q = query.value.trim()
    val items = if (q.isEmpty()) Languages.all else Languages.all.filter { it.contains(q, ignoreCase = true) }
    // The learning side shows every language and marks those without courses; its other side is
    // the native language.
    val requireCourses = showAll
    val otherIsNative = showAll
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheet, containerColor = colors.bg) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            Text(title, color = colors.ink, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(12.dp))
            if (showSearch) {
                BasicTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colors.card).padding(14.dp),
                    textStyle = TextStyle(color = colors.ink, fontSize = 15.sp),
                    cursorBrush = SolidColor(colors.purple),
                    decorationBox = { inner -> SearchHintContent(colors, query, inner) },
                )
                Spacer(Modifier.height(12.dp))
            }
            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 24.dp),
            ) {
                items(items.size, key = { items[it] }) { index ->
                    // The index comes from the lazy list and must be within items, or this throws.
                    val l = items[index]
                    val isOther = l == excluded
                    // isAvailable is consulted only when courses are required; otherwise every language counts as
                    // available.
                    val unavailableCourses = requireCourses && !isAvailable(l)
                    // The language already chosen on the other side, or one without courses, can't be picked.
                    val greyed = isOther || unavailableCourses
                    val rowModifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.card)
                        // Binds one language to onSelect, so it works as a no-argument handler.
                        .clickable(enabled = !greyed) { onSelect(l) }
                        .padding(14.dp)
                    Row(
                        modifier = rowModifier,
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = l,
                            modifier = Modifier.weight(1f),
                            color = if (greyed) colors.ink3 else colors.ink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        // The other-side label wins over "Coming soon" when both apply, and only pickable rows
                        // get a radio dot.
                        if (isOther) {
                            Text(
                                text = L(if (otherIsNative) "Native Language" else "Learning"),
                                color = colors.ink3,
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        } else if (unavailableCourses) {
                            Text(
                                text = L("Coming soon"),
                                color = colors.ink3,
                                fontSize = 12.5.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        } else {
                            RadioDot(selected = l == selected)
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun SearchHintContent(c: MecoraColors, query: MutableState<String>, inner: @Composable () -> Unit) {
    // The hint shows only while the query is empty; inner always renders after it.
    if (query.value.isEmpty()) Text(L("Search languages"), color = c.ink3, fontSize = 15.sp)
    inner()
}

/** A radio circle, filled purple when [selected]. */
@Composable
private fun RadioDot(selected: Boolean) {
    val c = MecoraTheme.current
    Box(
        Modifier.size(20.dp).clip(CircleShape).border(2.dp, if (selected) c.purple else c.ink3, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Box(Modifier.size(10.dp).clip(CircleShape).background(c.purple))
    }
}
