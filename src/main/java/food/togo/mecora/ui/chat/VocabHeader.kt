package food.togo.mecora.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import food.togo.mecora.data.Lesson
import food.togo.mecora.data.L

private class VocabHeader(
    private val lesson: Lesson,
    private val vocabExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The count is every lesson word, and tapping flips the shared state that expands the
        // vocab section.
        SectionHeader(
            L("Key Vocabulary"),
            "(${lesson.words.size} total)",
            vocabExpanded.value
        ) { vocabExpanded.value = !vocabExpanded.value }
    }
}
