package food.togo.mecora.net

import kotlinx.serialization.Serializable

/**
 * A body without user decodes with user null, which callers treat as a failure.
 */
@Serializable
data class MeResponse(
    val user: UserDto? = null,
)
