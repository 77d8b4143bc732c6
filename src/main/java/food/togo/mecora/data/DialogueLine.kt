package food.togo.mecora.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * Every field has a default, so a line missing any key still decodes, with empty text or false.
 */
@Serializable
data class DialogueLine(
    val speaker: String = "",
    /** The target-language text, keyed either `en` or `target_text`. */
    @JsonNames("target_text") val en: String = "",
    /** The learner's native-language gloss, keyed either `cn` or `native_translation`. */
    @JsonNames("native_translation") val cn: String = "",
    /** Serialised as `is_me`; true on the user's own line. */
    @SerialName("is_me") val isMe: Boolean = false,
)
