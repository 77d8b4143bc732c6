/*
 * Serializable body whose "voice_id" key fills voiceId, null when absent.
 */
package food.togo.mecora.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VoiceIdResponse(
    @SerialName("voice_id") val voiceId: String? = null,
)
