package food.togo.mecora.ui.chat

import food.togo.mecora.data.Word

// Item key for the word list: passes the index and the item at that index to `key`.
private class WordKeyLambda(
    private val key: (index: Int, item: Word) -> Any,
    private val items: List<Word>,
) : Function1<Int, Any> {
    /**
     * Each returned key must be unique in the list, or Compose throws.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
