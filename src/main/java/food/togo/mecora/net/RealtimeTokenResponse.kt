/*
 * Decodes a realtime token reply with kotlinx.serialization, where any missing field becomes null
 * and JSON "expires_at" maps to expiresAt.
 */
package food.togo.mecora.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RealtimeTokenResponse(
    val value: String? = null,
    @SerialName("expires_at") val expiresAt: Long? = null,
    val model: String? = null,
)
