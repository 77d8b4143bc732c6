/*
 * Serializable text-to-speech request where voice id and text are required, and style and lang are
 * optional, defaulting to null.
 */
package food.togo.mecora.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TtsRequest(
    @SerialName("voice_id") val voiceId: String,
    val text: String,
    val style: String? = null,
    val lang: String? = null,
)
