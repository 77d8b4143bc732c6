/*
 * Encodes one required productId, serialized under the JSON key product_id.
 */
package food.togo.mecora.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StripeCheckoutRequest(
    @SerialName("product_id") val productId: String,
)
