/*
 * Serializable call result: ok defaults to false and error text is optional.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(
    val ok: Boolean = false,
    val error: String? = null,
)
