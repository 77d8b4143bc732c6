package food.togo.mecora.ui.chat

import food.togo.mecora.data.DialogueLine

// Item key for the dialogue list: passes the index and the item at that index to `key`.
private class DialogueKeyLambda(
    private val key: (index: Int, item: DialogueLine) -> Any,
    private val items: List<DialogueLine>,
) : Function1<Int, Any> {
    /**
     * Keys must stay unique across the dialogue lines, or Compose throws.
     */
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
