/*
 * Serializable text record; every field has a default, so decoding tolerates missing keys.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

@Serializable
data class V2Text(
    val target: String? = null,
    val native: String? = null,
    val explanation: String? = null,
    val linking: List<V2Link> = emptyList(),
)
