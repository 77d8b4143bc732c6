/*
 * Holds a decoded code-request reply; every field has a default, so absent JSON keys become false,
 * 0 or null.
 */
package food.togo.mecora.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestCodeResponse(
    val ok: Boolean = false,
    @SerialName("expires_in") val expiresIn: Int = 0,
    @SerialName("dev_code") val devCode: String? = null,
    val error: String? = null,
)
