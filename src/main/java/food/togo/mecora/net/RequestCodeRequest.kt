/*
 * Holds the one required email field that kotlinx.serialization encodes for a code request.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class RequestCodeRequest(val email: String)
