package food.togo.mecora.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * A reading passage: its title, the English text and its native-language translation.
 */
@Serializable
data class Passage(
    val title: String = "",
    @JsonNames("target_text") val en: String = "",
    @JsonNames("native_translation") val cn: String = "",
)
