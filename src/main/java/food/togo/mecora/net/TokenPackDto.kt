/*
 * Decodes a token pack where only id is required; any other missing key falls back to zero or an
 * empty string.
 */
package food.togo.mecora.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenPackDto(
    val id: String,
    val tokens: Long = 0,
    val price: String = "",
    @SerialName("study_minutes") val studyMinutes: Int = 0,
)
