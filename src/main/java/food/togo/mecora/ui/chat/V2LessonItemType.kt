package food.togo.mecora.ui.chat

import food.togo.mecora.data.V2Word

private class V2LessonItemType(
    private val items: List<V2Word>
) : Function1<Int, Any?> {
    // No content type; the lookup only checks the index
    override fun invoke(index: Int): Any? {
        // Returning null puts every row in the same default content type.
        items[index]
        return null
    }
}
