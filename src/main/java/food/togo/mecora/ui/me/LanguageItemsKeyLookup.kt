/*
 * Returns the key function's result for the item at a given list index; an out-of-range index
 * throws.
 */
package food.togo.mecora.ui.me

class LanguageItemsKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
