/*
 * Serializable course record: id is required, a missing title becomes empty.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class V2CreatedCourse(
    val id: Long,
    val title: String = "",
)
