/*
 * Serializable title and sub text; absent keys decode to the defaults.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class PaywallInclude(
    val title: String = "",
    val sub:   String = "",
)
