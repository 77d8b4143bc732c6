/*
 * Serializable clip entry; text is required, while url and voice default to null when absent.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class ClipItem(val text: String, val url: String? = null, val voice: String? = null)
