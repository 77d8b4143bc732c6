package food.togo.mecora.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import food.togo.mecora.data.Passage

/**
 * Hands title, en and cn to StoryCard in its positional order.
 */
internal class PassageStoryCard(private val passage: Passage) {
    @Composable
    operator fun LazyItemScope.invoke() {
        StoryCard(passage.title, passage.en, passage.cn)
    }
}
