/*
 * Decodes a checkout reply; every field has a default, so any missing key becomes false or null.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class StripeCheckoutResponse(
    val ok: Boolean = false,
    val url: String? = null,
    val error: String? = null,
    val code: String? = null,
)
