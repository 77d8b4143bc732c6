package food.togo.mecora.net

import kotlinx.serialization.Serializable

/**
 * One audio round's result: the clips still to make. A missing count reads as 0, done.
 */
@Serializable
data class ClipGenResponse(
    val remaining: Int = 0,
)
