/*
 * Ignores its argument and always returns null, whatever item is passed.
 */
package food.togo.mecora.ui.me

object LanguageItemsNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
