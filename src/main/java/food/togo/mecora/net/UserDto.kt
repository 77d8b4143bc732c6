/*
 * Every field has a default, so missing keys decode as empty strings or null.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(
    val name: String = "",
    val email: String = "",
    val avatar: String? = null,
    val language: String? = null,
)
