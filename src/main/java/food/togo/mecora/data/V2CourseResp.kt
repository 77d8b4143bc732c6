/*
 * Serializable wrapper around one course; if the course key is missing, it decodes to V2Course().
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

@Serializable
data class V2CourseResp(
    val course: V2Course = V2Course()
)
