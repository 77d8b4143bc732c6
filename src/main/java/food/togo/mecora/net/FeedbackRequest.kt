/*
 * Serializable feedback request with body text and image strings, empty list by default.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackRequest(
    val body: String,
    val images: List<String> = emptyList(),
)
