/*
 * Turns a per-item key lambda into an index lookup whose result is never null.
 */
package food.togo.mecora.ui.explore

import food.togo.mecora.data.FeedItem

@Suppress("DEPRECATION")
class ItemKeyFunction(
    private val key: (FeedItem) -> Any,
    private val items: List<FeedItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
