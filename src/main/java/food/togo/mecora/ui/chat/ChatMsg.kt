/*
 * Defines the entry kinds a chat transcript can hold as one serializable sealed hierarchy, so a
 * list of them encodes and decodes with each entry keeping its concrete kind.
 */
package food.togo.mecora.ui.chat

import food.togo.mecora.data.AnswerOption
import food.togo.mecora.data.V2Link
import kotlinx.serialization.Serializable

/**
 * Being sealed, a `when` over ChatMsg can cover all five kinds without an else branch.
 */
@Serializable
sealed interface ChatMsg {
    @Serializable data class Time(val text: String) : ChatMsg
    @Serializable data class Tip(val text: String) : ChatMsg
    /**
     * Only id and title are required; the other fields default to empty strings, so decoded data
     * may omit them.
     */
    @Serializable data class CourseCard(
        val id: String,
        val title: String,
        val subtitle: String = "",
        val image: String = "",
        val emoji: String = "",
        val tint: String = "",
    ) : ChatMsg
    @Serializable data class Me(val text: String, val voice: Boolean = false) : ChatMsg
    /** Tutor message. `streaming=true` while its contents are still arriving. */
    @Serializable data class Tutor(
        val text: String,
        val options: List<AnswerOption> = emptyList(),
        val targetReply: String? = null,
        val linking: Map<String, List<V2Link>> = emptyMap(),
        val mode: String? = null,
        val nativeExplanation: String? = null,
        /** Verdict on a pronunciation attempt and its short note; null when absent. */
        val pronVerdict: String? = null,
        val pronNote: String? = null,
        val streaming: Boolean = false,
    ) : ChatMsg
}
