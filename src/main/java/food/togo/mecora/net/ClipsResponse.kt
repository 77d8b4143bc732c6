/*
 * Serializable list of clips with total and ready counts; any missing field decodes to an empty
 * list or zero.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class ClipsResponse(
    val clips: List<ClipItem> = emptyList(),
    val total: Int = 0,
    val ready: Int = 0,
)
