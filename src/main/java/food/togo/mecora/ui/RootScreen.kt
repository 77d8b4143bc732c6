/*
 * Chooses the one full-screen layer the app shows, in a fixed order: onboarding, then sign-in,
 * then a sign-in the store asks for when there is no token, then create-course, category chat,
 * tutor chat, and last the three tabs over a bottom bar. The auth flags are local Compose state
 * copied from Session, and they are copied again whenever Session.invalidations emits or an
 * onboarding or auth callback fires. The Store view model is passed to every screen: its flows
 * pick the overlay and its close calls dismiss it. Each layer returns early, so nothing below it
 * is composed.
 */
package food.togo.mecora.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel

import food.togo.mecora.audio.AudioPlayer
import food.togo.mecora.data.L
import food.togo.mecora.data.Session
import food.togo.mecora.data.Store
import food.togo.mecora.ui.auth.AuthScreen
import food.togo.mecora.ui.auth.OnboardingScreen
import food.togo.mecora.ui.chat.ChatScreen
import food.togo.mecora.ui.chat.CreateCourseScreen
import food.togo.mecora.ui.chat.TutorChatScreen
import food.togo.mecora.ui.explore.ExploreScreen
import food.togo.mecora.ui.home.HomeScreen
import food.togo.mecora.ui.home.PaywallSheet
import food.togo.mecora.ui.me.MeScreen
import food.togo.mecora.ui.theme.MecoraTheme

@Composable
fun RootScreen(store: Store = viewModel()) {
    val c = MecoraTheme.current
    // Held with remember rather than saveable state, so the chosen tab is lost if the activity is
    // recreated and starts again at Learn.
    var tab by remember { mutableStateOf(Tab.Learn) }
    val openCategory by store.openCategory.collectAsState()
    // These are snapshots of Session taken on first composition. They change only through the
    // effect below or the screen callbacks, never by themselves.
    var authed by remember { mutableStateOf(Session.isAuthenticated) }
    var onboarded by remember { mutableStateOf(Session.onboarded) }
    var isGuest by remember { mutableStateOf(Session.isGuest) }
    // Re-read the session state whenever the session reports an invalidation.
    val invalidations by Session.invalidations.collectAsState()
    // Keyed on the emitted value, so this runs once on first composition and then each time the
    // value changes.
    LaunchedEffect(invalidations) {
        authed = Session.isAuthenticated
        isGuest = Session.isGuest
        onboarded = Session.onboarded
    }
    // Re-check the session with the backend and refresh the entitlement on every resume.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // addObserver replays events up to the current state, so if the owner is already
                // resumed these two calls also run as soon as the observer is added.
                store.validateSession()
                store.fetchEntitlement()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose stops it from outliving a change of lifecycleOwner or
        // this composable leaving the screen.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    if (!onboarded) {
        // Only the local flag is set here, and store.load() starts the first data fetch once
        // onboarding ends.
        OnboardingScreen { onboarded = true; store.load() }
        return
    }
    if (!authed) {
        // authed is read back from Session, so if the auth flow ends without authenticating, this
        // branch keeps showing AuthScreen.
        AuthScreen { authed = Session.isAuthenticated; isGuest = Session.isGuest; onboarded = Session.onboarded; store.fetchEntitlement() }
        return
    }
    val askSignIn by store.requestSignIn.collectAsState()
    // Both conditions must hold. If a token exists while the request is still pending, the flag
    // stays set but nothing is shown for it.
    if (askSignIn && Session.token == null) {
        BackHandler { store.clearSignIn() }
        // Unlike the first sign-in, this leaves authed untouched; clearSignIn() both dismisses
        // this layer and backs the back gesture.
        AuthScreen { isGuest = Session.isGuest; onboarded = Session.onboarded; store.fetchEntitlement(); store.clearSignIn() }
        return
    }

    // One paywall sheet over every layer below, whichever screen asks for it. A voice quota used up
    // while this screen runs (the tts endpoint's 402) raises it too, as the AI quota does in the chat.
    PaywallSheet(store)
    // Captured once, so a quota already hit before this screen was composed does not raise the
    // paywall. Starting false and turning true triggers it once; starting true never does.
    val voiceQuotaAtStart = remember { AudioPlayer.voiceQuotaHit }
    LaunchedEffect(AudioPlayer.voiceQuotaHit) { if (AudioPlayer.voiceQuotaHit && !voiceQuotaAtStart) store.triggerPaywall() }

    // Create-a-course flow — same full-screen overlay pattern as the category tutor.
    val createCourseOpen by store.createCourseOpen.collectAsState()
    // If several overlays are open at once, create-course wins over the category chat, and that
    // wins over the tutor chat. The ones hidden stay open until they are closed.
    if (createCourseOpen) {
        BackHandler { store.closeCreateCourse() }
        CreateCourseScreen(store) { store.closeCreateCourse() }
        return
    }

    // Category tutor (chat screen) opens full-screen over the tabs.
    if (openCategory != null) {
        BackHandler { store.closeCategory() }
        ChatScreen(store) { store.closeCategory() }
        return
    }

    // Standalone tutor session opens full-screen over the tabs.
    val openTutor by store.openTutor.collectAsState()
    openTutor?.let { tutor ->
        BackHandler { store.closeTutor() }
        TutorChatScreen(store, tutor) { store.closeTutor() }
        return
    }

    // On any other tab, back returns to Learn. On Learn the handler is disabled, so back passes to
    // whatever handles it outside this screen.
    BackHandler(enabled = tab != Tab.Learn) { tab = Tab.Learn }

    Column(Modifier.fillMaxSize().background(c.bg)) {
        // weight(1f) gives the tab content all the height the bottom bar leaves.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            when (tab) {
                Tab.Learn -> HomeScreen(store)
                Tab.Explore -> ExploreScreen(store)
                Tab.Me -> MeScreen(store)
            }
        }
        BottomBar(selected = tab, onSelect = { tab = it })
    }
}

@Composable
private fun BottomBar(selected: Tab, onSelect: (Tab) -> Unit) {
    val c = MecoraTheme.current
    Surface(
        shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        color = c.card,
        shadowElevation = 10.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One equally weighted cell per Tab entry, in declaration order.
            Tab.entries.forEach { t ->
                val on = t == selected
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickableNoRipple { onSelect(t) }
                        .padding(vertical = 3.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Tint and background animate whenever the selection changes, rather than
                    // switching at once.
                    val color by animateColorAsState(if (on) c.purple else c.ink3, label = "tabTint")
                    val bg by animateColorAsState(if (on) c.purpleSoft else Color.Transparent, label = "tabBg")
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(bg),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The same localized title serves as the accessibility description, so
                        // screen readers announce the tab name.
                        Icon(t.icon, contentDescription = L(t.title), modifier = Modifier.size(20.dp), tint = color)
                    }
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = L(t.title),
                        color = color,
                        fontSize = 11.sp,
                        fontWeight = if (on) FontWeight.Bold else FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * Centers the given text in all available space, in the muted ink3 color.
 */
@Composable
private fun Placeholder(s: String) {
    val c = MecoraTheme.current
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(s, color = c.ink3, fontSize = 16.sp)
    }
}
