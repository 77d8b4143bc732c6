package food.togo.mecora.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import food.togo.mecora.data.DialogueLine
import food.togo.mecora.data.Lesson

// Item content for the dialogue list: one DialogueBubble per line.
private class DialogueBubbleContentLambda(
    private val items: List<DialogueLine>,
    private val lesson: Lesson,
    private val clipFor: (index: Int) -> Unit,
    private val activeDialogue: Int,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        val index = p2
            // At most one bubble is marked active. An activeDialogue value outside the list's
            // indices, such as -1, marks none.
            DialogueBubble(items[index], index, lesson.dialogue, clipFor, index == activeDialogue)
    }
}
