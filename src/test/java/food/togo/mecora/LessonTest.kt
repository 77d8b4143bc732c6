/*
 * Checks the Spanish lesson screen end to end, and calls its helper functions directly. The
 * session rule makes an onboarded guest with English as native and Spanish as learning language.
 * It also gives every MediaPlayer clip 1000 ms, all before the compose rule launches MainActivity.
 * The UI test opens the market category from the Learn tab and follows AudioPlayer.playingKey to
 * see which item sounds. It then opens the category's second course while gates are invalidated
 * and the entitlement request fails. lessonRules calls linkedText, linkHints, sameWords and
 * nextLine without any screen.
 */
package food.togo.mecora

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import food.togo.mecora.audio.AudioPlayer
import food.togo.mecora.data.DialogueLine
import food.togo.mecora.data.Session
import food.togo.mecora.data.V2Link
import food.togo.mecora.stubs.Backend
import food.togo.mecora.ui.chat.PracticeRecognizer
import food.togo.mecora.ui.chat.linkHints
import food.togo.mecora.ui.chat.linkedText
import food.togo.mecora.ui.chat.nextLine
import food.togo.mecora.ui.chat.sameWords
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

/** A category from the Learn tab shows its course's lesson, plays it and switches courses. */
@RunWith(RobolectricTestRunner::class)
class LessonTest {
    companion object {
        @BeforeClass @JvmStatic fun up() { Backend.ensureStarted() }
    }

    /** Before MainActivity starts: onboarded guest learning Spanish. */
    @get:Rule(order = 0) val session = sessionBeforeLaunch {
        Session.nativeLanguage = "🇺🇸 English"
        Session.learningLanguage = "🇪🇸 Español (Spanish)"
        Session.isGuest = true
        // Set here, before launch, so the welcome reply plays with a known length.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = rule.waitUntil(10_000) { has(text) }
    /**
     * Scrolls the first scrollable container until a node with exactly this text is composed. It
     * throws when no such node exists yet.
     */
    private fun scrollTo(text: String) = rule.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText(text))

    private fun openMarket() {
        // Retried inside waitUntil because the category list loads asynchronously and scrolling
        // throws until it arrives.
        rule.waitUntil(10_000) { runCatching { scrollTo("En el mercado") }.isSuccess }
        rule.onNodeWithText("En el mercado").performClick()
        waitFor("Comprar fruta")
    }

    @Test fun categoryShowsPlaysAndSwitchesCourses() {
        openMarket()
        // Words, sentences and the dialogue of the category's first course.
        listOf("naranja", "¿Cuánto cuestan las naranjas?", "Quiero un kilo de naranjas.", "Son dos euros.")
            .forEach { scrollTo(it) }

        // The tutor's welcome speaks first; then a word's tap plays the course from it, and the
        // course's progress is marked.
        rule.waitUntil(5_000) { rule.waitForIdle(); AudioPlayer.playingKey == "reply:¡Bienvenido al mercado!" }
        scrollTo("naranja")
        rule.onNodeWithText("naranja").performClick()
        rule.waitUntil(10_000) { rule.waitForIdle(); AudioPlayer.playingKey == "v2:word_1_en:3" }
        // The tap also records progress for course v2-3, so its percent rises above zero.
        rule.waitUntil(5_000) { rule.waitForIdle(); Session.coursePercent("v2-3") > 0 }
        // Stops playback so the first course's audio does not carry into the course switch.
        AudioPlayer.stop()

        // The category's other course, a card in the chat, opens in the lesson, even with stale
        // gates and the entitlement request failing: the cached gates decide after one try.
        rule.onNodeWithText("Chat").performClick()
        waitFor("Pagar en la caja")
        // Both are set only after the chat card is visible. The finally clears the flag even if
        // the wait times out, so later tests get entitlement answers again.
        Session.invalidateGates(); Backend.entitlementDown = true
        try {
            rule.onNodeWithText("Pagar en la caja").performClick()
            waitFor("la cuenta")
        } finally { Backend.entitlementDown = false }
        // The second course replaced the first: its title is shown and the first course's word is
        // gone.
        assertTrue(has("Pagar en la caja") && !has("naranja"))
    }

    @Test fun lessonRules() {
        // Link marks: a tie between neighbours, an underlined reduce, links past the text skipped.
        val links = listOf(V2Link(0, 1, "link"), V2Link(2, 2, "reduce", "/ə/"), V2Link(5, 6))
        assertEquals("Quiero‿un kilo", linkedText("Quiero un kilo", links, false).text)
        assertEquals("Quiero‿un  ·  kilo /ə/", linkHints("Quiero un kilo", links, false)?.text)
        // With no links there are no hints, and the result is null rather than empty text.
        assertNull(linkHints("Quiero", emptyList(), false))

        // Practice: the said line counts when its words match; nextLine moves on and stops at the end.
        assertTrue(sameWords("quiero un kilo", "¡Quiero un kilo!") && !sameWords("", "") && !sameWords("un kilo", "Quiero un kilo"))
        val lines = listOf(DialogueLine(en = "a"), DialogueLine(en = "b"))
        // Feedback starts non-null so the test can show that nextLine clears it.
        val idx = mutableStateOf(0); val token = mutableStateOf(0); val feedback = mutableStateOf<Pair<Boolean, String>?>(true to "a")
        // The Ref holds the callback nextLine receives; runs counts how often that callback is
        // invoked.
        val handled = Ref.ObjectRef<(() -> Unit)?>(); var runs = 0; handled.element = { runs++ }
        val recognizer = PracticeRecognizer(ApplicationProvider.getApplicationContext(), "es-ES")
        // With two lines, idx goes 0 → 1 → 2 and stays at 2 on the third call. token and the
        // callback advance on every call, reaching 3.
        repeat(3) { nextLine(recognizer, lines, handled, token, feedback, mutableStateOf(true), idx) }
        assertEquals(listOf(2, 3, 3), listOf(idx.value, token.value, runs))
        assertNull(feedback.value)
    }
}
