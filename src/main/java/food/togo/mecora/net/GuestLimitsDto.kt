package food.togo.mecora.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing paywall_enabled key decodes as false, leaving the paywall off.
 */
@Serializable
data class GuestLimitsDto(
    @SerialName("paywall_enabled") val paywallEnabled: Boolean = false,
)
