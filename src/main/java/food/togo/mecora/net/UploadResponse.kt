/*
 * Serializable record with one optional url, which is null when the field is absent.
 */
package food.togo.mecora.net

import kotlinx.serialization.Serializable

@Serializable
data class UploadResponse(
    val url: String? = null,
)
