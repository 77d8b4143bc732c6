/*
 * Models a tutor response decoded by kotlinx.serialization, with snake_case JSON keys mapped to
 * camelCase properties.
 */
package food.togo.mecora.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to null, an empty options list, false for
 * aiLow or 0 for aiMinutesLeft instead of failing.
 */
@Serializable
data class TutorReply(
    val reply: String? = null,
    val simpler: String? = null,
    val tip: String? = null,
    val word: String? = null,
    val options: List<AnswerOption> = emptyList(),
    @SerialName("target_reply") val targetReply: String? = null,
    @SerialName("native_explanation") val nativeExplanation: String? = null,
    val transcript: String? = null,
    val pronunciation: Pronunciation? = null,
    @SerialName("free_asks_left") val freeAsksLeft: Int? = null,
    @SerialName("ai_low") val aiLow: Boolean = false,
    @SerialName("ai_minutes_left") val aiMinutesLeft: Int = 0,
    val plan: String? = null,
)
