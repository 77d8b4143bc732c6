/*
 * Serializable request that carries a word with an optional meaning, native text and word id, the
 * id serialized under the name word_id.
 */
package food.togo.mecora.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WordSentencesRequest(
    val word: String,
    val meaning: String = "",
    val native: String? = null,
    @SerialName("word_id") val wordId: Int? = null,
)
