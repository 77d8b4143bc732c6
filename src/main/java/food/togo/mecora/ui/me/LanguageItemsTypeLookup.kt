/*
 * Returns the contentType function's result for the item at a given list index; an out-of-range
 * index throws.
 */
package food.togo.mecora.ui.me

class LanguageItemsTypeLookup(private val contentType: (Any) -> Any, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = contentType(items[index])
}
