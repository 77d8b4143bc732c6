/*
 * Course record decoded with kotlinx.serialization; every field has a default, so missing keys
 * still decode, and the two audio counts read the snake_case keys audio_remaining and audio_total.
 */
package food.togo.mecora.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class V2MyCourse(
    val id: Long = 0,
    val title: String = "",
    val subtitle: String? = null,
    val level: String? = null,
    val image: String? = null,
    @SerialName("audio_remaining") val audioRemaining: Int = 0,
    @SerialName("audio_total") val audioTotal: Int = 0,
)
