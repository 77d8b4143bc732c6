/*
 * Models a serializable request body: one required message, optional string settings defaulting to
 * null, and a history list defaulting to empty.
 */
package food.togo.mecora.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only message lacks a default, so decoding fails without it; categoryId and categorySub use
 * snake_case keys.
 */
@Serializable
data class TutorReplyRequest(
    val message: String,
    val tutor: String? = null,
    val category: String? = null,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("category_sub") val categorySub: String? = null,
    val course: String? = null,
    val native: String? = null,
    val learning: String? = null,
    val corrections: String? = null,
    val history: List<HistoryItem> = emptyList(),
    val mode: String? = null,
)
