/*
 * Serializable body carrying an email and code; language defaults to null.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class VerifyCodeRequest(
    val email: String,
    val code: String,
    val language: String? = null,
)
