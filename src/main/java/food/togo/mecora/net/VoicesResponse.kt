/*
 * Holds serializable Voice lists grouped by provider name; a key missing from the payload decodes
 * as an empty list.
 */
package food.togo.mecora.net

import food.togo.mecora.data.Voice
import kotlinx.serialization.Serializable

@Serializable
data class VoicesResponse(
    val inworld: List<Voice> = emptyList(),
    val openai: List<Voice> = emptyList(),
    val elevenlabs: List<Voice> = emptyList(),
)
