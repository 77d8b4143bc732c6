package food.togo.mecora.ui.chat

import food.togo.mecora.data.Word

// Content type for the word list: reads the item at the index, always returns null.
private class WordContentTypeLambda(private val items: List<Word>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        // A null content type puts every word into one shared reuse pool.
        return null
    }
}
