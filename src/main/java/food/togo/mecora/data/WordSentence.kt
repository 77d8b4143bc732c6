package food.togo.mecora.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * An example sentence with its translation, scene and explanation. Every field defaults to empty,
 * and alternative JSON names are accepted when decoding.
 */
@Serializable
data class WordSentence(
    @JsonNames("target_text") val en: String = "",
    @JsonNames("native_translation") val cn: String = "",
    @SerialName("scene_cn") @JsonNames("native_scene") val sceneCn: String = "",
    @SerialName("explain_cn") @JsonNames("native_explanation") val explainCn: String = "",
)
