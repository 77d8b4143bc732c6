/*
 * Holds one voice entry decoded with kotlinx.serialization, where only the id must be present.
 */
package food.togo.mecora.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty strings, and previewUrl reads the preview_url key, staying null when
 * it is missing.
 */
@Serializable
data class Voice(
    val id: String,
    val name: String = "",
    val gender: String = "",
    val accent: String = "",
    val description: String = "",
    val category: String = "",
    @SerialName("preview_url") val previewUrl: String? = null,
)
