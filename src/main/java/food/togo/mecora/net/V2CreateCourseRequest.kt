/*
 * Serializable course-creation payload; every field except title has a default, level defaulting
 * to beginner.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class V2CreateCourseRequest(
    val native: String = "",
    val learning: String = "",
    val title: String,
    val brief: String = "",
    val level: String = "beginner",
    val voices: Map<String, String> = emptyMap(),
)
