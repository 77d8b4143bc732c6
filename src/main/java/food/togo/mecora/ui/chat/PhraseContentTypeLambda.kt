package food.togo.mecora.ui.chat

import food.togo.mecora.data.Phrase

// Content type for the phrase list: reads the item at the index, always returns null.
private class PhraseContentTypeLambda(private val items: List<Phrase>) :
    Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        // A null content type means all phrases share one reuse pool.
        return null
    }
}
