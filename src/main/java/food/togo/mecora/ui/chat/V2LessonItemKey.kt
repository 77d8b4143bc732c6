/*
 * Wraps a key function of index and word as an index-only lookup.
 */
package food.togo.mecora.ui.chat

import food.togo.mecora.data.V2Word

private class V2LessonItemKey(
    private val items: List<V2Word>,
    private val key: (Int, V2Word) -> Any
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
