/*
 * Decoded narration with an optional vocab segment and ordered dialogue segments.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as null vocab and empty dialogue.
 */
@Serializable data class Narration(
    val vocab: NarrationSeg? = null,
    val dialogue: List<NarrationSeg> = emptyList(),
)
