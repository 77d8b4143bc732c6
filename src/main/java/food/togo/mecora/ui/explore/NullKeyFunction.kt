/*
 * A single shared function that ignores its argument and always returns null.
 */
package food.togo.mecora.ui.explore

@Suppress("DEPRECATION")
object NullKeyFunction : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
