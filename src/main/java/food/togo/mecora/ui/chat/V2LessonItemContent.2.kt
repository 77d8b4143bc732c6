package food.togo.mecora.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import food.togo.mecora.data.V2Course
import food.togo.mecora.data.V2Round

/**
 * Renders one dialogue round per lazy-list index: your line first, then the partner's, 8dp apart.
 */
class V2LessonItemContent(
    private val items: List<V2Round>,
    private val course: V2Course,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws IndexOutOfBoundsException when index is outside items, so the caller's item count
        // must not exceed items.size.
        val round = items[index]
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            // Audio file names are numbered from 1.
            val idx = index + 1
            V2Bubble(
                course = course,
                isYou = true,
                target = round.you.target ?: "",
                native = round.you.native ?: "",
                audioFilename = "dialogue_${idx}_you_en",
                explanation = round.you.explanation,
                linking = round.you.linking,
            )
            // The partner's audio uses the "me" name, so index 0 plays dialogue_1_you_en, then
            // dialogue_1_me_en.
            V2Bubble(
                course = course,
                isYou = false,
                target = round.partner.target ?: "",
                native = round.partner.native ?: "",
                audioFilename = "dialogue_${idx}_me_en",
                explanation = round.partner.explanation,
                linking = round.partner.linking,
            )
        }
    }
}
