package food.togo.mecora.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * A conversational phrase in English together with a usage hint.
 */
@Serializable
data class Phrase(
    @JsonNames("target_text") val en: String = "",
    val hint: String = "",
)
