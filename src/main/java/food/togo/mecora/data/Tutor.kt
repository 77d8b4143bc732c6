package food.togo.mecora.data

import kotlinx.serialization.Serializable

/**
 * A tutor for a language, with its display assets and theme colours.
 *
 * g1, g2, accent  hex RGB colours without a leading '#'
 */
@Serializable
data class Tutor(
    val id: String,
    val name: String = "",
    val flag: String = "",
    val face: String = "",
    val image: String = "",
    val tag: String = "",
    val cta: String = "",
    val lang: String = "en-US",
    val g1: String = "8B7BFF",
    val g2: String = "5B3BD6",
    val accent: String = "6C5CE7",
    /** Conversational style of the tutor. Optional; may be empty. */
    val persona: String = "",
    /** First thing the tutor says when a session opens. Optional; may be empty. */
    val welcome: String = ""
)
