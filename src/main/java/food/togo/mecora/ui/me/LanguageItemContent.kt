package food.togo.mecora.ui.me

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import food.togo.mecora.data.L
import food.togo.mecora.ui.theme.MecoraColors

private class LanguageItemContent(
    private val items: List<String>,
    private val other: String,
    private val requireCourses: Boolean,
    private val availOK: (String) -> Boolean,
    private val colors: MecoraColors,
    private val onPick: (String) -> Unit,
    private val otherIsNative: Boolean,
    private val selected: String,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must be within items, or this throws.
        val l = items[index]
        val isOther = l == other
        // availOK is consulted only when courses are required; otherwise every language counts as
        // available.
        val unavailableCourses = requireCourses && !availOK(l)
        // The language already chosen on the other side, or one without courses, can't be picked.
        val greyed = isOther || unavailableCourses
        val rowModifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(colors.card)
            .clickable(enabled = !greyed) { onPick(l) }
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
