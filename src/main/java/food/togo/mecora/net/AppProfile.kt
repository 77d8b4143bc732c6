/*
 * Holds the app name, tagline and logo read from snake_case JSON keys, each an empty string when
 * absent.
 */
package food.togo.mecora.net

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppProfile(
    @SerialName("app_name") val appName: String = "",
    @SerialName("app_tagline") val appTagline: String = "",
    @SerialName("app_logo") val appLogo: String = "",
)
