package food.togo.mecora.net

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so an error body holding only "error" decodes too.
 */
@Serializable
data class AuthResponse(
    val token: String? = null,
    val user: UserDto? = null,
    val error: String? = null,
)
