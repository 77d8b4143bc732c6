/*
 * Serializable paywall content whose header fields map from snake_case JSON keys; every field has
 * a default, so missing keys decode as empty strings or collections.
 */
package food.togo.mecora.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaywallDto(
    @SerialName("header_title") val headerTitle: String = "",
    @SerialName("header_subtitle") val headerSubtitle: String = "",
    val features: List<String> = emptyList(),
    val includes: List<PaywallInclude> = emptyList(),
    val footnote: String = "",
    /** Keyed BY PLAN KEY, NOT an array. */
    val plans: Map<String, PaywallPlan> = emptyMap(),
)
