/*
 * Serializable login request carrying an email address and an optional language, null by default.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class EmailLoginRequest(
    val email: String,
    val language: String? = null,
)
