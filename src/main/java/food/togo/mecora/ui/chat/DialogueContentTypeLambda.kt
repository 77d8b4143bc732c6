package food.togo.mecora.ui.chat

import food.togo.mecora.data.DialogueLine

// Content type for the dialogue list: reads the item at the index, always returns null.
private class DialogueContentTypeLambda(private val items: List<DialogueLine>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        // A null content type means every dialogue line shares one reuse pool.
        return null
    }
}
