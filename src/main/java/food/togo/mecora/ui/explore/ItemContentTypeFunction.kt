/*
 * Adapts a per-item content-type lambda to an index lookup; an index outside the list throws.
 */
package food.togo.mecora.ui.explore

import food.togo.mecora.data.FeedItem

@Suppress("DEPRECATION")
class ItemContentTypeFunction(
    private val contentType: (FeedItem) -> Any?,
    private val items: List<FeedItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
