/*
 * Serializable course content with lessons; every property has an empty default, so keys absent
 * from input still decode.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

@Serializable
data class CourseDetail(
    val id: String = "",
    val title: String = "",
    val subtitle: String = "",
    val welcome: String = "",
    val lessons: List<Lesson> = emptyList(),
)
