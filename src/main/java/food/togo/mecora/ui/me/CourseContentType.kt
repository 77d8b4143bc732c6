/*
 * Maps an index to the content type computed for that position's item in items.
 */
package food.togo.mecora.ui.me

private class CourseContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
