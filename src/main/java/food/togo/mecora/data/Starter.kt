/*
 * Holds two serializable text values, each defaulting to empty.
 */
package food.togo.mecora.data

import kotlinx.serialization.Serializable

/**
 * Defaults let decoded input omit either key.
 */
@Serializable
data class Starter(
    val say: String = "",
    val hint: String = "",
)
