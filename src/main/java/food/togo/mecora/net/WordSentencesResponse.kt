package food.togo.mecora.net

import food.togo.mecora.data.WordSentence
import kotlinx.serialization.Serializable

/**
 * A missing sentences key decodes as an empty list.
 */
@Serializable
data class WordSentencesResponse(
    val sentences: List<WordSentence> = emptyList(),
)
