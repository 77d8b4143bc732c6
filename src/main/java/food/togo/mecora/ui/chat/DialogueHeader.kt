package food.togo.mecora.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import food.togo.mecora.data.L

private class DialogueHeader(
    private val dialogueExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The duration label is fixed text, not measured from the dialogue.
        SectionHeader(
            L("Dialogue"),
            "· ~2 min",
            dialogueExpanded.value
        ) { dialogueExpanded.value = !dialogueExpanded.value }
    }
}
