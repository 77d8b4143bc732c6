package food.togo.mecora.net

import food.togo.mecora.data.AnswerOption
import kotlinx.serialization.Serializable

/**
 * Request body for narrating an answer; only the options are required.
 */
@Serializable
data class AnswerNarrationRequest(
    val explanation: String = "",
    val options: List<AnswerOption>,
    val native: String? = null,
    val learning: String? = null,
    val from: Int = 0,
    val opening: Boolean = true,
)
