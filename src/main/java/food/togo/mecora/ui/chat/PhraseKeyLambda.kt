package food.togo.mecora.ui.chat

import food.togo.mecora.data.Phrase

// Item key for the phrase list: passes the index and the item at that index to `key`.
private class PhraseKeyLambda(
    private val key: (index: Int, item: Phrase) -> Any,
    private val items: List<Phrase>,
) : Function1<Int, Any> {
    /**
     * A duplicate key among the phrases makes Compose throw at layout.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
