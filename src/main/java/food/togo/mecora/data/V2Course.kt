/*
 * Holds one course decoded with kotlinx.serialization: title, level, explanation texts, lists of
 * words, sentences and dialogue rounds, and a string-to-string audio map.
 */
package food.togo.mecora.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so input missing any key still decodes; SerialName maps the
 * snake_case explanation keys onto camelCase properties.
 */
@Serializable
data class V2Course(
    val id: Long = 0,
    val title: String = "",
    val subtitle: String? = null,
    val level: String? = null,
    @SerialName("lesson_explanation") val lessonExplanation: String? = null,
    @SerialName("words_explanation") val wordsExplanation: String? = null,
    val words: List<V2Word> = emptyList(),
    @SerialName("sentences_explanation") val sentencesExplanation: String? = null,
    val sentences: List<V2Sentence> = emptyList(),
    val dialogue: List<V2Round> = emptyList(),
    @SerialName("dialogue_explanation") val dialogueExplanation: String? = null,
    val audio: Map<String, String> = emptyMap(),
)
