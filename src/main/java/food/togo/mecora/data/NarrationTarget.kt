/*
 * Serializable target holding w and optional sen, both defaulted when keys are absent.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

@Serializable
data class NarrationTarget(
    val w: Int = 0,
    val sen: String? = null
)
