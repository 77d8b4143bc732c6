/*
 * Feedback reply where every field has a default, so absent keys still decode.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackResponse(val ok: Boolean = false, val id: Int? = null, val error: String? = null)
