/*
 * Serializable record of two integers and two strings; every field has a default, with t
 * defaulting to "link".
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

@Serializable
data class V2Link(
    val i: Int = 0,
    val j: Int = 0,
    val t: String = "link",
    val p: String? = null,
)
