/*
 * Serializable course summary; only id must be present, and any other missing property decodes as
 * an empty string.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

@Serializable
data class CourseRef(
    val id: String,
    val title: String = "",
    val emoji: String = "",
    val tint: String = "",
    val status: String = "",
)
