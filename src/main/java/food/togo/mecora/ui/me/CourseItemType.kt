/*
 * A content-type function that returns null for every item it gets.
 */
package food.togo.mecora.ui.me

private object CourseItemType : (Any) -> Any? {
    override fun invoke(it: Any): Any? = null
}
