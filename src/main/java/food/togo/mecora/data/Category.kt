/*
 * Holds a serializable category record, where keys missing from the input take the defaults
 * declared here.
 */
package food.togo.mecora.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so it is the one key decoding requires; three fields read snake_case
 * keys through SerialName.
 */
@Serializable
data class Category(
    val id: String,
    val emoji: String = "",
    val tint: String = "EEEBFF",
    val title: String = "",
    val subtitle: String = "",
    @SerialName("tutor_id") val tutorId: String = "",
    val image: String = "",
    val language: String = "English",
    val native: String = "",
    val level: String = "Beginner",
    val welcome: String = "",
    val starters: List<Starter> = emptyList(),
    @SerialName("lessons_count") val lessonsCount: Int = 0,
    @SerialName("courses_count") val coursesCount: Int = 0,
    val courses: List<CourseRef> = emptyList(),
)
