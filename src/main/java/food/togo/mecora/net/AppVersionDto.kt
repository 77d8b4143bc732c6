/*
 * Carries an optional version string and URL decoded from JSON, both null when missing.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionDto(
    val version: String? = null,
    val url: String? = null,
)
