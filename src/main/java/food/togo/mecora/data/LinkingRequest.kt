/*
 * Serializable payload pairing a learning string with texts keyed by string; decoding requires
 * both fields because neither has a default.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

@Serializable
data class LinkingRequest(
    val learning: String,
    val texts: Map<String, String>
)
