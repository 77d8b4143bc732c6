package food.togo.mecora.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import food.togo.mecora.data.Phrase

// Item content for the phrase list: one PhraseCard per phrase.
private class PhraseCardContentLambda(
    private val items: List<Phrase>,
    private val onSendPhrase: (String) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int,
    ) {
        val index = p2
            val phrase = items[index]
            // The action is rebuilt only when the callback or the phrase changes, so PhraseCard
            // gets a stable instance.
            PhraseCard(phrase, remember(onSendPhrase, phrase) { PhraseSendAction(onSendPhrase, phrase) })
    }
}
