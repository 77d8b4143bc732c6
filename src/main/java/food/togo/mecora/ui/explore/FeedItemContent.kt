package food.togo.mecora.ui.explore

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import food.togo.mecora.audio.AudioPlayer
import food.togo.mecora.data.FeedItem
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one feed row, looking the item up by index, so index must be within items.
 */
@Suppress("DEPRECATION")
class FeedItemContent(
    private val items: List<FeedItem>,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val liked: MutableState<Set<String>>,
    private val posts: MutableState<List<FeedItem>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // The card shows as active only when the player's sequence id equals "feed:" followed by
        // this item's slug.
        val isActive = AudioPlayer.activeSeqId == "feed:${item.slug}"
        // Likes are keyed by slug, so items sharing a slug share liked state.
        val isLiked = item.slug in liked.value
        val onLike: () -> Unit = { toggleLike(scope, liked, posts, item) }
        val onPlay: () -> Unit = { play(scope, posts, item) }
        // The slug is inserted into the share link without escaping.
        val onShare: () -> Unit = { shareUrl(ctx, "https://share.example/p/${item.slug}/") }

        FeedCard(
            item        = item,
            isActive    = isActive,
            isLiked     = isLiked,
            onLike      = onLike,
            onPlay      = onPlay,
            onShare     = onShare,
        )
    }
}
