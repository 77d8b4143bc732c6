package food.togo.mecora.ui.me

import food.togo.mecora.data.Course

private class CourseOpenAction(
    private val onOpen: (String) -> Unit,
    private val course: Course,
) : () -> Unit {
    /**
     * Only the course id reaches onOpen, not the whole course.
     */
    override fun invoke() {
        onOpen(course.id)
    }
}
