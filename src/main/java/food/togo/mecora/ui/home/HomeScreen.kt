/*
 * Builds the home tab and the paywall sheet shown over it. HomeScreen collects the Store's flows,
 * ranks categories by Session.categoryActivity, narrows them to the learning language and the
 * search text, and renders everything in a single LazyColumn. That list holds a header with
 * search, an optional Premium banner, the create-course card and one CategoryRow per remaining
 * category. Taps go back to the Store through openCategory, openCreateCourse and triggerPaywall.
 * PaywallSheet watches the Store's showPaywall flag and closes through clearPaywall, while the
 * private helpers hold no state of their own and report taps through lambdas.
 */
package food.togo.mecora.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Laptop
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import food.togo.mecora.AppConfig
import food.togo.mecora.data.Category
import food.togo.mecora.data.EntState
import food.togo.mecora.data.Lang
import food.togo.mecora.data.L
import food.togo.mecora.data.Session
import food.togo.mecora.data.Store
import food.togo.mecora.ui.me.PremiumBody
import food.togo.mecora.ui.theme.MecoraTheme
import food.togo.mecora.ui.theme.hex
import kotlin.math.roundToInt

/**
 * Recomputes the ranking, language filter and search filter on every recomposition from the
 * collected Store flows and the local query; nothing is cached between frames.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(store: Store) {
    val T = MecoraTheme.current
    // collectAsState subscribes to each Store flow and recomposes this screen whenever one emits;
    // the values are read through property delegates.
    val categories by store.categories.collectAsState()
    val loading by store.loading.collectAsState()
    val error by store.error.collectAsState()
    val appName by store.appName.collectAsState()
    val appTagline by store.appTagline.collectAsState()

    // The search text lives only in this composable, so both SearchBar and the Clear search link
    // write to this one state.
    var query by remember { mutableStateOf("") }

    // Loads the catalogue when the screen is first shown.
    LaunchedEffect(Unit) { store.load() }

    // Trimmed so that a query of only spaces counts as empty and stray leading or trailing spaces
    // don't block a match.
    val q = query.trim()
    // Most active categories first; then only the categories of the learning language.
    val ranked = categories.sortedByDescending { Session.categoryActivity(it.id) }
    val byLang = ranked.filter { Lang.matchesLearning(it.language) }
    val visibleByLang = if (byLang.isEmpty()) ranked else byLang   // nothing in the language: show everything
    // Matches against title and subtitle joined by a space, ignoring case: with title "Spanish",
    // subtitle "Basics" and query "sh ba", the searched text is "Spanish Basics", so the category
    // matches.
    val filtered = if (q.isNotEmpty())
        visibleByLang.filter { "${it.title} ${it.subtitle}".contains(q, ignoreCase = true) }
    else visibleByLang
    // Featured is taken from the already filtered list, so a search with no hits hides the
    // create-your-own-course card too.
    val featured = filtered.firstOrNull()   // from the already filtered list

    // Entitlement state and the paywall flag decide below whether the Premium banner item is
    // emitted at all.
    val ent by store.ent.collectAsState()
    val paywallEnabled by store.paywallEnabled.collectAsState()

    Box(Modifier.fillMaxSize()) {
        // Every section, including the loading, error and empty messages, is an item of this one
        // list, so the header and search scroll away with the rows; the bottom content padding
        // keeps the last row off the screen edge.
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(T.bg),
            contentPadding = PaddingValues(bottom = 24.dp),
        ) {
            // Header: name, tagline and search.
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
                    Text(appName, color = T.ink, fontSize = 28.sp, fontWeight = FontWeight.Black)
                    if (appTagline.isNotEmpty()) {
                        Text(appTagline, color = T.ink3, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
                    Spacer(Modifier.height(14.dp))
                    // SearchBar is controlled: it shows query, and each keystroke replaces query
                    // here, which recomputes filtered on the next recomposition.
                    SearchBar(query) { query = it }
                }
            }

            // The Premium banner appears ONLY when paywallEnabled and active (signed
            // in, no subscription and no trial).
            if (paywallEnabled && ent.signedIn && !ent.subscribed && !ent.inTrial) {
                item {
                    // The tap only asks the Store to raise the paywall; PaywallSheet is what
                    // renders it.
                    TrialBanner(ent) { store.triggerPaywall() }
                }
            }

            // With no categories at all, or none left after filtering, both the Custom Course
            // title and its card are left out, while the Recommended title below is always shown.
            if (featured != null) {
                item { SectionHeader(title = L("Custom Course")) }
                item { FeaturedCard { store.openCreateCourse() } }
            }
            item { SectionHeader(L("Recommended")) }

            // Branch order matters: the spinner wins over an error, and both appear only while
            // categories is empty, so a reload or failure after data has arrived keeps the
            // existing list on screen.
            if (loading && categories.isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = T.purple)
                    }
                }
            } else if (error != null && categories.isEmpty()) {
                item {
                    Column(
                        modifier = Modifier.padding(16.dp).fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // error is a delegated property, so Kotlin can't smart-cast it to non-null
                        // after the check above; the elvis fallback satisfies the type.
                        Text(error ?: "", fontSize = 12.sp, color = T.red)
                    }
                }
            } else if (filtered.isEmpty()) {
                item {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // Without a query, filtered can only be empty when categories itself is
                        // empty, because an empty language match falls back to the full ranked
                        // list.
                        Text(
                            if (q.isEmpty()) L("No courses yet — check back soon") else L("Nothing found"),
                            color = T.ink3, fontSize = 14.sp,
                        )
                        if (q.isNotEmpty()) {
                            Spacer(Modifier.height(8.dp))
                            // Clearing query brings back the unfiltered list on the next
                            // recomposition.
                            Text(
                                L("Clear search"),
                                modifier = Modifier.clickable { query = "" },
                                color = T.purple, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            } else {
                // Items are given no key, so the list tracks them by their position in filtered.
                items(filtered) { category ->
                    CategoryRow(category) { store.openCategory(category) }
                }
            }
        }
    }
}

/** The paywall sheet over whichever screen raised [Store.showPaywall]; RootScreen holds the one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PaywallSheet(store: Store) {
    val T = MecoraTheme.current
    // The sheet is composed only while showPaywall is true; dismissing by swipe or scrim and
    // PremiumBody's close callback both call clearPaywall, and the sheet leaves composition once
    // the flag reads false.
    val showPaywall by store.showPaywall.collectAsState()
    // The Premium sheet over the screen.
    if (showPaywall) {
        // Created inside the if, so a fresh sheet state is remembered each time the paywall opens;
        // skipPartiallyExpanded opens it straight to full height.
        val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { store.clearPaywall() },
            sheetState = sheet,
            containerColor = T.bg,
        ) {
            PremiumBody(store) { store.clearPaywall() }
        }
    }
}

// Premium banner: crown, title and arrow on a #8B7BFF→#5B6BF5 gradient.

@Composable
private fun TrialBanner(state: EntState, onClick: () -> Unit) {
    val T = MecoraTheme.current
    // Modifier order shapes the banner: the first paddings act as outer margins, then clip and
    // gradient fill the rounded area. Clickable comes after clip so its ripple stays inside the
    // corners, and the last padding spaces the content inside.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 12.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.horizontalGradient(listOf(hex("8B7BFF"), hex("5B6BF5"))))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("👑", fontSize = 17.sp)
        Spacer(Modifier.width(11.dp))
        // weight(1f) lets the title take all free width, which pushes the arrow to the end.
        Text(L("Go Premium"), color = Color.White, fontSize = 14.5.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f))
        Text("→", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}

// "Create your own course" card: decorative circles, a mini preview and a button.

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FeaturedCard(onClick: () -> Unit) {
    val T = MecoraTheme.current
    // Children of this Box are drawn in order: the two circles, the mini card, the white sheen,
    // then the text Row on top. With no set height, the card is as tall as its tallest measured
    // child, so it is at least 168dp from the top circle; the matchParentSize sheen doesn't count
    // toward that.
    Box(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp)
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(
                listOf(Color(0xFFF6F2FF), Color(0xFFEFE8FF), Color(0xFFFFF7EC))))
            .clickable(onClick = onClick)
    ) {
        // A corner radius of half the size turns each square into a circle: 168dp with 84dp, and
        // 138dp with 69dp.
        Box(Modifier.size(168.dp).align(Alignment.TopEnd).padding(top = 0.dp)
            .background(Color(0xFF7B61FF).copy(alpha = 0.16f), RoundedCornerShape(84.dp)))
        Box(Modifier.size(138.dp).align(Alignment.BottomEnd)
            .background(Color(0xFFFFC857).copy(alpha = 0.18f), RoundedCornerShape(69.dp)))
        // Decorative mini card: icons and bars.
        Column(
            modifier = Modifier.align(Alignment.CenterEnd)
                .padding(end = 10.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White.copy(alpha = 0.62f))
                .padding(14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment  = Alignment.CenterVertically) {
                Icon(Icons.Filled.AutoAwesome, null,
                    modifier = Modifier.size(17.dp), tint = Color(0xFFFFB224))
                Icon(Icons.AutoMirrored.Filled.Chat, null,
                    modifier = Modifier.size(17.dp), tint = T.purple)
            }
            Spacer(Modifier.height(7.dp))
            Box(Modifier.width(78.dp).height(6.dp)
                .clip(RoundedCornerShape(4.dp)).background(T.purple.copy(alpha = 0.35f)))
            Spacer(Modifier.height(6.dp))
            Box(Modifier.width(96.dp).height(5.dp)
                .clip(RoundedCornerShape(4.dp)).background(Color(0xFFB8ACEF).copy(alpha = 0.55f)))
            Spacer(Modifier.height(6.dp))
            Box(Modifier.width(68.dp).height(5.dp)
                .clip(RoundedCornerShape(4.dp)).background(Color(0xFFB8ACEF).copy(alpha = 0.42f)))
        }
        // White sheen: a horizontal gradient (0.2/0.06/0.0).
        Box(
            Modifier.matchParentSize()
                .background(Brush.horizontalGradient(listOf(
                    Color.White.copy(alpha = 0.2f),
                    Color.White.copy(alpha = 0.06f),
                    Color.White.copy(alpha = 0.0f),
                )))
        )

        // The text column takes all width left after the 8dp end spacer, so the mini card sits
        // beneath this Row rather than beside it.
        Row(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(L("Create your own course"),
                    color = T.ink, fontSize = 22.sp, fontWeight = FontWeight.Black, lineHeight = 26.sp, maxLines = 2)
                Spacer(Modifier.height(4.dp))
                Text(L("Tell the AI what you want to learn and it'll build a personalized course"),
                    color = T.ink2, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 3)
                Spacer(Modifier.height(11.dp))
                // FlowRow wraps the chips onto new lines when they don't fit, with 6dp between
                // chips and between lines; it is why the function opts into ExperimentalLayoutApi.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement   = Arrangement.spacedBy(6.dp),
                ) {
                    TagChip(Icons.Filled.Language, Color(0xFF4D7BD9), L("Language"))
                    TagChip(Icons.Filled.ShoppingCart, Color(0xFF57C184), L("Role-play"))
                    TagChip(Icons.Filled.Laptop, Color(0xFF8E67DE), L("Vocabulary"))
                    TagChip(Icons.Filled.Language, Color(0xFF4D7BD9), L("Grammar"))
                    TagChip(Icons.AutoMirrored.Filled.Chat, Color(0xFF9C6AC6), L("Conversation"))
                }
                Spacer(Modifier.height(14.dp))
                // The button repeats the card's onClick, so tapping it or anywhere else on the
                // card does the same thing.
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(T.purple).clickable(onClick = onClick)
                        .padding(horizontal = 18.dp, vertical = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(L("Start creating"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    Text("→", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.width(8.dp))
        }
    }
}

/**
 * Draws a pill-shaped label, since RoundedCornerShape(50) means 50 percent corners; the icon has a
 * null content description, so accessibility services read only the label text.
 */
@Composable
private fun TagChip(vector: ImageVector, tint: Color, label: String) {
    val T = MecoraTheme.current
    Row(
        modifier = Modifier.clip(RoundedCornerShape(50))
            .background(T.card).padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(vector, null, modifier = Modifier.size(13.dp), tint = tint)
        Spacer(Modifier.width(3.dp))
        Text(label, color = T.ink2, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/**
 * The weighted Spacer takes the free width, so the title stays at the start and the arrow circle
 * at the end.
 */
@Composable
private fun SectionHeader(title: String) {
    val T = MecoraTheme.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 22.dp, end = 20.dp, bottom = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = T.ink, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.weight(1f))
        // Purple circle with an arrow.
        Box(
            Modifier.size(24.dp).clip(RoundedCornerShape(50)).background(T.purple),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.AutoMirrored.Filled.ArrowForward, "See all",
                modifier = Modifier.size(15.dp), tint = Color.White)
        }
    }
}

@Composable
private fun SearchBar(query: String, onQueryChange: (String) -> Unit) {
    val T = MecoraTheme.current
    // Both indicator colors are transparent, which hides the OutlinedTextField border in every
    // state, and the card color fills the field instead.
    val colors = TextFieldDefaults.colors(
        focusedContainerColor   = T.card,
        unfocusedContainerColor = T.card,
        cursorColor             = T.purple,
        focusedIndicatorColor   = Color.Transparent,
        unfocusedIndicatorColor = Color.Transparent,
    )
    OutlinedTextField(
        value = query, onValueChange = onQueryChange,
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(L("Search courses"), color = T.ink3, fontSize = 15.sp) },
        leadingIcon = { Icon(Icons.Filled.Search, null, tint = T.ink3) },
        singleLine = true, shape = RoundedCornerShape(18.dp),
        colors = colors,
    )
}

/**
 * Shows one category with its progress. The counter's total n is the lesson count when positive,
 * otherwise the larger of the loaded courses and the reported course count: lessonsCount 0, 3
 * courses loaded and coursesCount 5 give "5 Courses".
 */
@Composable
private fun CategoryRow(category: Category, onClick: () -> Unit) {
    val T = MecoraTheme.current
    // Lessons when given, otherwise courses.
    val n = if (category.lessonsCount > 0) category.lessonsCount
    else maxOf(category.courses.size, category.coursesCount)
    val unit = L(if (category.lessonsCount > 0) "Lessons" else "Courses")

    // Average progress over the category's courses.
    val percent = if (category.courses.isEmpty()) 0
    else category.courses.map { Session.coursePercent(it.id) }.average().toInt()
    // solved scales the average course percent onto n and rounds it: percent 45 with n 20 gives 9,
    // and percent 37 with n 12 gives 4.44, shown as 4. The average itself is truncated by toInt,
    // so 33 and 34 average to 33.5 and become 33; a category with no courses gets 0.
    val solved = ((percent.toDouble() / 100.0) * n).roundToInt()

    // The outer padding comes before clip and leaves the gap between rows, and clickable comes
    // after clip so the ripple stays inside the rounded card.
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(T.card)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The image over the tint background; otherwise the emoji.
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(16.dp))
                .background(
                    if (category.tint.isNotEmpty()) hex(category.tint) else T.purpleSoft
                ),
            contentAlignment = Alignment.Center,
        ) {
            // When an image path is set it replaces the emoji and is cropped to fill the 64dp
            // square, with the parent's clip rounding its corners; the path passes through
            // AppConfig.absolute before loading.
            if (category.image.isNotEmpty()) {
                AsyncImage(
                    model = AppConfig.absolute(category.image),
                    contentDescription = category.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // An empty emoji falls back to the book emoji.
                Text(category.emoji.ifEmpty { "📚" }, fontSize = 28.sp)
            }
        }
        Spacer(Modifier.width(13.dp))
        // weight(1f) gives the text column the width left after the 64dp image and its spacer, and
        // maxLines 1 keeps the title and subtitle on one line each.
        Column(modifier = Modifier.weight(1f)) {
            Text(category.title, color = T.ink, fontSize = 16.sp, fontWeight = FontWeight.Black, maxLines = 1)
            if (category.subtitle.isNotEmpty()) {
                Text(category.subtitle, color = T.ink3, fontSize = 12.5.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            }
            Spacer(Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                // An empty level shows the Beginner label instead.
                Text(
                    category.level.ifEmpty { L("Beginner") },
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(T.purpleSoft).padding(horizontal = 9.dp, vertical = 3.dp),
                    color = T.purple, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
                // Thin 90x6 progress bar.
                Box(Modifier.width(90.dp).height(6.dp).clip(RoundedCornerShape(50))
                    .background(T.line)) {
                    // The fill is percent of the 90dp track: 25 percent draws 22.5dp, and 0 draws
                    // nothing visible.
                    Box(
                        Modifier.fillMaxHeight().fillMaxWidth(percent / 100f)
                            .clip(RoundedCornerShape(50)).background(T.purple)
                    )
                }
                // Reads like "9 / 20 Lessons", with the unit chosen by the same lessonsCount test
                // as n.
                Text("$solved / $n $unit",
                    color = T.ink3, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            }
        }
    }
}
