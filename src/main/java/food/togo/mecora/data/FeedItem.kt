/*
 * Holds one feed entry decoded by kotlinx.serialization; every field has a default, so absent JSON
 * keys decode to empty values, zero counts or null.
 */
package food.togo.mecora.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key created_at fills createdAt; lines and times are independent lists whose lengths are
 * not checked against each other.
 */
@Serializable
data class FeedItem(
    val slug: String = "",
    val title: String = "",
    val text: String = "",
    val lines: List<String> = emptyList(),
    val times: List<Double> = emptyList(),
    val style: String = "article",
    val voice: String = "",
    val views: Int = 0,
    val likes: Int = 0,
    val audio: String? = null,
    @SerialName("created_at")
    val createdAt: String? = null
)
