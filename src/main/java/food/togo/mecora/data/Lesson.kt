/*
 * Holds one lesson's content as a serializable value; every property has a default, so decoding
 * tolerates any missing field and a passage stays null.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

@Serializable
data class Lesson(
    val title: String = "",
    val subtitle: String = "",
    val words: List<Word> = emptyList(),
    val phrases: List<Phrase> = emptyList(),
    val dialogue: List<DialogueLine> = emptyList(),
    val passage: Passage? = null
)
