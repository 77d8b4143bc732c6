/*
 * Holds one course record decoded by kotlinx.serialization, where every field but id has a
 * default, so JSON that lacks those keys still decodes.
 */
package food.togo.mecora.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys tutor_id and lessons map to tutorId and lessonsCount.
 */
@Serializable
data class Course(
    val id: String,
    val emoji: String = "",
    val tint: String = "EEEBFF", // Expected hex string without #
    val title: String = "",
    val subtitle: String = "",
    val minutes: Int = 0,
    @SerialName("tutor_id") val tutorId: String = "",
    val image: String = "",
    val category: String = "",
    val level: String = "Beginner",
    @SerialName("lessons") val lessonsCount: Int = 0
)
