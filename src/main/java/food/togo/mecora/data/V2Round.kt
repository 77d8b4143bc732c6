/*
 * Holds one serializable round as two V2Text values, each default-constructed when missing.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

@Serializable
data class V2Round(
    val you: V2Text = V2Text(),
    val partner: V2Text = V2Text(),
)
