package food.togo.mecora.data

import kotlinx.serialization.Serializable

/**
 * A missing items key decodes as an empty feed.
 */
@Serializable
data class FeedResponse(
    val items: List<FeedItem> = emptyList(),
)
