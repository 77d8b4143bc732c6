/*
 * Serializable sentence record where each text field defaults to null and linking to an empty
 * list.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

@Serializable
data class V2Sentence(
    val target: String? = null,
    val native: String? = null,
    val explanation: String? = null,
    val phonetic: String? = null,
    val linking: List<V2Link> = emptyList(),
)
