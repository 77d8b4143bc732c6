package food.togo.mecora.net

import kotlinx.serialization.Serializable

/**
 * One earlier chat turn sent as context: role is "me" or "tutor".
 */
@Serializable
data class HistoryItem(
    val role: String,
    val text: String,
)
