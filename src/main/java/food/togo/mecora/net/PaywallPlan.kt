/*
 * Serializable plan of text fields and a minute count.
 */
package food.togo.mecora.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaywallPlan(
    val price:          String = "",
    val unit:           String = "",
    val sub:            String = "",
    val save:           String = "",
    @SerialName("study_minutes") val studyMinutes: Int = 0,
)
