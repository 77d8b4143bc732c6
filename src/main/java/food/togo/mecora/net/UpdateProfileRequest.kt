/*
 * Serializable record holding a name, an email and an optional avatar, which stays null unless
 * given.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class UpdateProfileRequest(
    val name: String,
    val email: String,
    val avatar: String? = null,
)
