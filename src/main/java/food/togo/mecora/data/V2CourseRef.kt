/*
 * Serializable record holding a course's id and title, plus nullable subtitle, level and image.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input missing any key.
 */
@Serializable
data class V2CourseRef(
    val id: Long = 0,
    val title: String = "",
    val subtitle: String? = null,
    val level: String? = null,
    val image: String? = null
)
