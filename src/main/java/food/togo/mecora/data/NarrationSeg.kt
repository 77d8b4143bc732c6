/*
 * Serializable narration entry; every field has a default, so decoding tolerates missing keys.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

@Serializable
data class NarrationSeg(
    val text: String = "",
    val url: String? = null,
    val segments: List<Double> = emptyList(),
    val targets: List<NarrationTarget> = emptyList()
)
