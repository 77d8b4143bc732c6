/*
 * Shows the explore feed. A Compose screen loads posts for the learning language through
 * Net.api.feed and keeps four pieces of remembered state: the post list, the liked-slug set and
 * the loading and failure flags. From these it renders a loading, error, empty or list view. Each
 * FeedCard gets its playing and liked flags from the screen and reports taps back through
 * callbacks. toggleLike and play then rewrite the list through getter/setter lambdas and send
 * server calls in the screen's coroutine scope. AudioPlayer.activeSeqId and positionMs decide
 * which card shows Pause and which timed line is highlighted, using ids of the form feed:slug.
 */
package food.togo.mecora.ui.explore

import android.content.Context
import android.content.Intent
import android.icu.text.RelativeDateTimeFormatter
import android.icu.util.ULocale
import android.text.format.DateUtils
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import food.togo.mecora.AppConfig
import food.togo.mecora.audio.AudioPlayer
import food.togo.mecora.data.AppState
import food.togo.mecora.data.FeedItem
import food.togo.mecora.data.Lang
import food.togo.mecora.data.L
import food.togo.mecora.data.Session
import food.togo.mecora.data.Store
import food.togo.mecora.net.Net
import food.togo.mecora.ui.EmptyState
import food.togo.mecora.ui.ErrorRetry
import food.togo.mecora.ui.LoadingState
import food.togo.mecora.ui.theme.MecoraTheme
import food.togo.mecora.ui.theme.hex
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** "Explore" — a feed of word, sentence and story posts in the learning language, with likes,
 * audio playback and sharing. The premium button in the header only shows when the paywall is on. */
@Composable
fun ExploreScreen(store: Store) {
    val current = MecoraTheme.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var posts by remember { mutableStateOf(emptyList<FeedItem>()) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Counter whose only job is to be a key of the effect below; bumping it from the error view
    // restarts the load.
    var retryNonce by remember { mutableStateOf(0) }
    /** Slug Set of liked posts — seeded from the local cache (Session.feedLiked). */
    var liked by remember { mutableStateOf(Session.feedLiked) }
    /** Reload the feed whenever the learning language changes. */
    val language = AppState.learningLanguage

    // Runs on first composition and again whenever retryNonce or language changes, cancelling the
    // previous run. The list is cleared first, so a reload shows the spinner instead of the old
    // language's posts. Any exception from the request leaves posts empty and sets failed.
    LaunchedEffect(retryNonce, language) {
        loading = true; failed = false; posts = emptyList()
        try {
            val res = Net.api.feed(Lang.learningName())
            posts = res.items
        } catch (_: Exception) {
            failed = true
        }
        loading = false
    }

    // The paywall flag comes from the store's flow, so the premium button appears or disappears as
    // soon as the store emits.
    val paywallEnabled by store.paywallEnabled.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(current.bg)) {
        Header(paywallEnabled = paywallEnabled, onPaywall = { store.triggerPaywall() })

        // Order matters: loading wins over failed, and the empty state is only reached after a
        // successful load that returned no items.
        when {
            loading -> LoadingState()
            // Incrementing the nonce changes the effect key, which reruns the fetch with the same
            // language.
            failed -> ErrorRetry({ retryNonce++ })
            posts.isEmpty() -> EmptyState(
                Icons.Filled.AutoAwesome, L("Nothing here yet."), L("New posts will show up here."),
            )
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 6.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Slugs serve as stable item keys, so they must be unique within the list; they
                // are also the identity used for likes, audio ids and view counts.
                items(posts, key = { it.slug }) { item ->
                    FeedCard(
                        item = item,
                        isPlaying = AudioPlayer.activeSeqId == "feed:${item.slug}",
                        liked = liked.contains(item.slug),
                        onToggleLike = { toggleLike(scope, liked = { liked }, updateLiked = { liked = it }, posts = { posts }, updatePosts = { posts = it }, item) },
                        onPlay = { play(scope, posts = { posts }, updatePosts = { posts = it }, item) },
                        onShare = { shareUrl(context, "https://share.example/p/${item.slug}/") },
                    )
                }
            }
        }
    }
}

/**
 * The title column takes all the width left by weight(1f), which pushes the optional premium
 * button to the right edge.
 */
@Composable
private fun Header(paywallEnabled: Boolean, onPaywall: () -> Unit) {
    val current = MecoraTheme.current
    Row(
        modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L("Discover"), color = current.ink, fontSize = 30.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.width(7.dp))
                Icon(Icons.Filled.AutoAwesome, null, modifier = Modifier.size(18.dp), tint = current.purple)
            }
            Text(
                text = L("Fresh words, sentences & short reads"),
                color = current.ink3, fontSize = 13.5.sp, fontWeight = FontWeight.Medium,
            )
        }
        if (paywallEnabled) {
            Box(
                modifier = Modifier.size(46.dp).clip(CircleShape)
                    .background(Brush.linearGradient(listOf(current.purple, hex("8B7BFF"))))
                    .clickable { onPaywall() },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Filled.WorkspacePremium, L("Go Premium"), modifier = Modifier.size(20.dp), tint = Color.White) }
        }
    }
}

/** Visual language per post style — color + icon + localized caption. */
private data class FeedKind(val label: String, val color: Color, val icon: ImageVector)

/**
 * Any style other than "word" or "sentence", including an empty one, falls to the story look.
 */
@Composable
private fun kindOf(s: String): FeedKind = when (s) {
    "word" -> FeedKind(L("Words"), hex("1E9E6A"), Icons.Filled.Translate)
    "sentence" -> FeedKind(L("Sentences"), MecoraTheme.current.purple, Icons.AutoMirrored.Filled.Chat)
    else -> FeedKind(L("Story"), hex("E08A1E"), Icons.Filled.MenuBook)
}

/** Splits a "phrase / meaning" line at the first "/"; the meaning part keeps the "/". */
private fun wordParts(line: String): Pair<String, String> =
    line.indexOf('/').let { i -> if (i >= 0) line.substring(0, i).trim() to line.substring(i).trim() else line.trim() to "" }

/**
 * Draws one post. Play and like state arrive from the screen, while expanded lives in the card;
 * every tap is forwarded to the screen through the callbacks.
 */
@Composable
private fun FeedCard(
    item: FeedItem,
    isPlaying: Boolean,
    liked: Boolean,
    onToggleLike: () -> Unit,
    onPlay: () -> Unit,
    onShare: () -> Unit,
) {
    val current = MecoraTheme.current
    // Keyed by slug, so a card slot reused for a different post starts collapsed again.
    var expanded by remember(item.slug) { mutableStateOf(false) }
    // Timed display needs one cue per line; if the sizes differ, the card falls back to the plain
    // text view.
    val hasLines = item.lines.isNotEmpty() && item.times.size == item.lines.size
    // Position is converted to seconds to match the cue times; e.g. positionMs 3500 gives 3.5.
    val position = if (isPlaying) AudioPlayer.positionMs / 1000.0 else 0.0
    // The line being spoken: the last one whose cue time has been reached.
    val currentIdx = if (isPlaying && hasLines) item.times.indexOfLast { it <= position + 0.02 } else -1
    val kind = kindOf(item.style)
    val panelShape = RoundedCornerShape(topStart = 0.dp, topEnd = 20.dp, bottomEnd = 20.dp, bottomStart = 0.dp)
    Row(
        // Min intrinsic height gives the accent bar's fillMaxHeight the card's height in the lazy list.
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min).clip(panelShape).background(current.card),
        verticalAlignment = Alignment.Top,
    ) {
        // The accent bar can stretch to the full card only because the row is measured at its
        // intrinsic height.
        Box(Modifier.width(5.dp).fillMaxHeight().background(kind.color))
        Column(modifier = Modifier.weight(1f).padding(15.dp)) {
            // Kind pill + share
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(
                    modifier = Modifier.clip(CircleShape).background(kind.color.copy(alpha = 0.12f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(kind.icon, null, modifier = Modifier.size(11.dp), tint = kind.color)
                    Spacer(Modifier.width(5.dp))
                    Text(kind.label, color = kind.color, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.Share, L("Share"), modifier = Modifier.size(20.dp).clickable { onShare() }, tint = current.ink3)
            }
            if (item.title.isNotEmpty()) {
                Spacer(Modifier.height(9.dp))
                Text(item.title, color = current.ink, fontSize = 18.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(8.dp))
            // Timed lines (highlighting the line being spoken) when cues exist; plain text otherwise.
            if (hasLines) {
                // Playback forces every line to show so the spoken line is never hidden below the
                // cut.
                val showAll = expanded || isPlaying
                (if (showAll) item.lines.size else minOf(4, item.lines.size)).let { n ->
                for (i in 0 until n) {
                    val line = item.lines[i]
                    val active = isPlaying && i == currentIdx
                    // While playing, every line but the spoken one is dimmed.
                    val alpha = if (isPlaying) (if (active) 1f else 0.4f) else 1f
                    val base = Modifier.padding(vertical = 3.dp).alpha(alpha)
                    if (item.style == "word") {
                        // Word: bold phrase + de-emphasized meaning.
                        val (phrase, meaning) = wordParts(line)
                        Row(modifier = base, verticalAlignment = Alignment.Bottom) {
                            Text(phrase,
                                color = if (active) kind.color else current.ink,
                                fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            if (meaning.isNotEmpty()) {
                                Text("  $meaning", color = current.ink3, fontSize = 13.sp)
                            }
                        }
                    } else {
                        // Sentence/story: the whole line is the highlight target.
                        Text(line, modifier = base,
                            color = if (active) kind.color else current.ink,
                            fontSize = 15.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
                    }
                }
                // The collapsed view shows at most four lines; with seven lines the row reads "+3
                // more".
                if (!showAll && item.lines.size > 4) {
                    ExpandRow(color = kind.color, more = item.lines.size - 4) { expanded = true }
                }
                }
            } else {
                val showAll = expanded || isPlaying
                Text(
                    text = item.text, color = current.ink, fontSize = 15.sp, lineHeight = 22.sp,
                    maxLines = if (showAll) Int.MAX_VALUE else 4,
                    overflow = TextOverflow.Ellipsis,
                )
                // The Read more row depends on text length, not on whether the four-line limit
                // actually cut the text; more = 0 selects the "Read more" caption.
                if (!showAll && item.text.length > 140) ExpandRow(color = kind.color, more = 0) { expanded = true }
            }
            Spacer(Modifier.height(10.dp))
            HorizontalDivider(color = current.line)
            Spacer(Modifier.height(8.dp))
            // Footer: time + views | like | play
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Schedule, null, modifier = Modifier.size(13.dp), tint = current.ink3)
                Spacer(Modifier.width(5.dp))
                // createdAt may be null or empty, in which case timeAgo returns an empty string
                // and only the clock icon shows.
                Text(timeAgo(item.createdAt), color = current.ink3, fontSize = 12.5.sp)
                Spacer(Modifier.weight(1f))
                Icon(Icons.Filled.Visibility, null, modifier = Modifier.size(13.dp), tint = current.ink3)
                Spacer(Modifier.width(4.dp))
                Text(compact(item.views), color = current.ink3, fontSize = 12.5.sp)
                Spacer(Modifier.width(15.dp))
                // The same tint colors both the heart and the count, so the pair changes color
                // together when liked flips.
                val tint = if (liked) hex("FA5252") else current.ink3
                Row(
                    modifier = Modifier.clickable { onToggleLike() },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (liked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        L(if (liked) "Unlike" else "Like"), modifier = Modifier.size(14.dp), tint = tint,
                    )
                    Spacer(Modifier.width(4.dp))
                    Text(compact(item.likes), color = tint, fontSize = 12.5.sp)
                }
                // The play button is shown only for posts with an audio path; play still returns
                // without effect if that path cannot be made absolute.
                if (item.audio != null) {
                    Spacer(Modifier.width(15.dp))
                    Box(
                        modifier = Modifier.size(34.dp).clip(CircleShape)
                            .background(kind.color.copy(alpha = 0.14f))
                            .clickable { onPlay() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            L(if (isPlaying) "Pause" else "Play"),
                            modifier = Modifier.size(15.dp), tint = kind.color,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A positive count produces the "+N more" caption; zero produces "Read more". Both variants expand
 * the card through onClick.
 */
@Composable
private fun ExpandRow(color: Color, more: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier.padding(top = 2.dp).clickable { onClick() },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (more > 0) "+$more ${L("more")}" else L("Read more"),
            color = color, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
        )
        Icon(Icons.Filled.KeyboardArrowDown, null, modifier = Modifier.size(16.dp), tint = color)
    }
}

/**
 * Counts from 1000 up are shown in thousands with one decimal, e.g. 1500 → "1.5k" and 999 → "999".
 * The format uses the default locale, so the separator may be a comma, and a million shows as
 * "1000.0k".
 */
private fun compact(n: Int): String = if (n >= 1000) "%.1fk".format(n / 1000.0) else "$n"

/** Relative time in the UI language (under a minute counts as now); DateUtils as fallback. */
private fun timeAgo(iso: String?): String =
    if (iso.isNullOrEmpty()) ""
    else try {
        val then = OffsetDateTime.parse(iso).toInstant().toEpochMilli()
        val fmt = RelativeDateTimeFormatter
            .getInstance(ULocale(AppState.nativeCode))
        // Whole minutes elapsed, floored at zero, so a timestamp slightly in the future still
        // reads as now.
        val mins = ((System.currentTimeMillis() - then) / 60_000).coerceAtLeast(0)
        // Units step by size: 45 minutes gives "45 minutes ago", 90 minutes gives 90 / 60 = 1
        // hour, and 3000 minutes gives 3000 / 1440 = 2 days. Integer division drops the remainder
        // each time.
        when {
            mins < 1 -> fmt.format(0.0, RelativeDateTimeFormatter.RelativeDateTimeUnit.MINUTE)
            mins < 60 -> fmt.format(-mins.toDouble(), RelativeDateTimeFormatter.RelativeDateTimeUnit.MINUTE)
            mins < 1440 -> fmt.format(-(mins / 60).toDouble(), RelativeDateTimeFormatter.RelativeDateTimeUnit.HOUR)
            else -> fmt.format(-(mins / 1440).toDouble(), RelativeDateTimeFormatter.RelativeDateTimeUnit.DAY)
        }
    } catch (_: Exception) {
        // Reached if either parsing or the ICU formatter throws. A second parse failure here ends
        // in an empty string rather than an exception.
        try {
            DateUtils.getRelativeTimeSpanString(
                OffsetDateTime.parse(iso).toInstant().toEpochMilli(),
                System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
            ).toString()
        } catch (_: Exception) { "" }
    }

/** Optimistic like/unlike: updates local state and the cached set, then tells the server. */
private fun toggleLike(
    scope: CoroutineScope,
    liked: () -> Set<String>,
    updateLiked: (Set<String>) -> Unit,
    posts: () -> List<FeedItem>,
    updatePosts: (List<FeedItem>) -> Unit,
    item: FeedItem,
) {
    val slug = item.slug
    val wasLiked = liked().contains(slug)
    val nowLiked = !wasLiked
    // The set is replaced, not mutated, so writing it back into state triggers recomposition of
    // every card that reads it.
    val next = if (nowLiked) liked() + slug else liked() - slug
    updateLiked(next)
    // Persisting the new set means the next time the screen is composed, its liked state is seeded
    // with this change.
    Session.feedLiked = next
    // The like count moves by one in the same direction as the toggle and never drops below zero.
    // Only the matching post is copied; the others stay as they were.
    updatePosts(posts().map { p -> if (p.slug == slug) p.copy(likes = (p.likes + if (nowLiked) 1 else -1).coerceAtLeast(0)) else p })
    // The request runs in the screen's scope, so leaving the screen cancels it; failures are
    // ignored and the optimistic change is kept.
    scope.launch {
        try {
            if (nowLiked) Net.api.feedLike(slug) else Net.api.feedUnlike(slug)
        } catch (_: Exception) { /* local state stays; the signal is best-effort */ }
    }
}

/** Toggles the post's narration and, when playback starts, bumps its view count. */
private fun play(
    scope: CoroutineScope,
    posts: () -> List<FeedItem>,
    updatePosts: (List<FeedItem>) -> Unit,
    item: FeedItem,
) {
    // Posts without audio, or whose path AppConfig.absolute cannot resolve, do nothing at all, not
    // even a view count.
    val rel = item.audio ?: return
    val url = AppConfig.absolute(rel) ?: return
    val id = "feed:${item.slug}"
    // Read before toggling, since toggleNarration can change activeSeqId; this is what tells a
    // start apart from a pause.
    val wasPlaying = AudioPlayer.activeSeqId == id
    AudioPlayer.toggleNarration(id, url)
    // Only starting playback counts as a view. Pausing changes neither the local count nor the
    // server.
    if (!wasPlaying) {
        updatePosts(posts().map { p -> if (p.slug == item.slug) p.copy(views = p.views + 1) else p })
        scope.launch {
            try { Net.api.feedView(item.slug) } catch (_: Exception) { /* analytics only */ }
        }
    }
}

/** Native share sheet with the post's URL. */
private fun shareUrl(ctx: Context, url: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
    }
    // The chooser is given no title, so the system decides the sheet's heading.
    ctx.startActivity(Intent.createChooser(intent, null))
}
