/*
 * Holds a narration answer's opening and segments; absent JSON fields decode empty.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class AnswerNarrationResponse(
    val opening: String = "",
    val segments: List<String> = emptyList(),
)
