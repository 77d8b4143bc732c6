/*
 * Serializable answer choice with a kind, target text, native translation and explanation, each
 * empty when absent from the JSON.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

@Serializable
data class AnswerOption(
    val kind: String = "",
    // Also accept the alternate wire names.
    @JsonNames("target_text") val en: String = "",
    @JsonNames("native_translation") val cn: String = "",
    @JsonNames("native_explanation") val explain: String = "",
)
