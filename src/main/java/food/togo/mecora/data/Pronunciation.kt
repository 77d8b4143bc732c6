package food.togo.mecora.data

import kotlinx.serialization.Serializable

/**
 * Pronunciation feedback: a verdict and an explanatory note.
 */
@Serializable
data class Pronunciation(
    val verdict: String = "",
    val note: String = "",
)
