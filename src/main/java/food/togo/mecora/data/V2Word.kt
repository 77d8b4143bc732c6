package food.togo.mecora.data

import kotlinx.serialization.Serializable

/**
 * All fields default to null or empty, so absent JSON keys never fail decoding.
 */
@Serializable
data class V2Word(
    val native: String? = null,       // native-language term
    val target: String? = null,       // target-language term
    val ipa: String? = null,          // IPA pronunciation
    val explanation: String? = null,
    val notes: String? = null,
    val linking: List<V2Link> = emptyList(),
)
