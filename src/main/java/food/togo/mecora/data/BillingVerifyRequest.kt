/*
 * Serializable payload pairing a product ID with its purchase token, written under snake_case
 * keys.
 */
package food.togo.mecora.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BillingVerifyRequest(
    @SerialName("product_id") val productId: String,
    @SerialName("purchase_token") val purchaseToken: String,
)
