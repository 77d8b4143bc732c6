/*
 * Serializable list of token packs plus remaining AI minutes; when the input leaves out a field,
 * it defaults to an empty list or zero.
 */
package food.togo.mecora.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenPacksDto(
    val packs: List<TokenPackDto> = emptyList(),
    @SerialName("ai_minutes_left") val aiMinutesLeft: Int = 0,
)
