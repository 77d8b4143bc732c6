package food.togo.mecora.ui.chat

import food.togo.mecora.data.Phrase

private class SendPhraseClick(
    private val onSendPhrase: (String) -> Unit,
    private val phrase: Phrase,
) : () -> Unit {
    /**
     * Only the phrase's English text reaches the callback.
     */
    override fun invoke() = onSendPhrase(phrase.en)
}
