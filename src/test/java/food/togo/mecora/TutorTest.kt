/*
 * Robolectric UI tests that drive MainActivity through the Compose test rule against the
 * in-process Backend server, covering the tutor chat inside a category and the tutor's own chat.
 * The companion object starts the server once for the class. The rule ordered 0 then signs in a
 * fresh user before the activity rule, ordered 1, launches the app. Every step that waits on the
 * network polls with waitUntil, through has and waitFor, instead of asserting at once, because
 * replies arrive asynchronously and sometimes as a stream.
 */
package food.togo.mecora

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import food.togo.mecora.audio.AudioPlayer
import food.togo.mecora.data.Session
import food.togo.mecora.net.Net
import food.togo.mecora.net.TtsRequest
import food.togo.mecora.net.TutorReplyRequest
import food.togo.mecora.stubs.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import kotlin.math.sin

/** Ask the tutor, in a category's chat and in the tutor's own chat, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TutorTest {
    companion object {
        /**
         * ensureStarted reuses a server that is already running and always sets the "mecora.api"
         * property, so Net is pointed at it before any activity is created.
         */
        @BeforeClass @JvmStatic fun up() { Backend.ensureStarted() }
    }

    /** Before MainActivity starts: onboarded and signed in as a fresh user (5 free asks); each clip
     *  plays for a minute. */
    @get:Rule(order = 0) val session = sessionBeforeLaunch {
        // Backend keeps its ask and voice counters per user for the life of the JVM, so a unique
        // e-mail per test means each test starts with an unused quota.
        Session.token = Backend.signIn("tutor${System.nanoTime()}@example.com")
        // Reports every clip as 60 000 ms long with no preparation delay, so a spoken line is
        // still playing when the test checks AudioPlayer.playingKey.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    /**
     * Order 1 makes this rule run after the session rule, so the token is already set when
     * MainActivity starts.
     */
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * fetchSemanticsNodes returns the matches without asserting, so this can serve as a polling
     * condition that is false rather than failing.
     */
    private fun has(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Waits for [text], scrolling the thread to it, as a new message can land below the screen. */
    private fun waitFor(text: String) = rule.waitUntil(15_000) {
        // performScrollToNode throws while no matching node exists, and runCatching turns that
        // into false so waitUntil keeps polling.
        has(text) || runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    private fun openCoffeeShop() {
        // The Learn tab's list, once the catalogue is in, scrolled to the category.
        rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("Coffee Shop")) }.isSuccess }
        rule.onNodeWithText("Coffee Shop").performClick()
        waitFor("Chat")
    }

    private fun send(text: String) {
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    // The category's starter and a text message get streamed replies with linking, options,
    // tip and the free-ask count, spoken in companion mode; a held voice message goes through
    // companion-voice with its pronunciation verdict; the thread is kept when the chat reopens.
    @Test fun categoryChat_textVoiceAndHistory() {
        openCoffeeShop()
        rule.onNodeWithText("Chat").performClick()
        // Sending the starter uses one free ask (5 → 4), and the second send uses another (4 → 3).
        rule.onNodeWithText("Can I get a latte, please?").performClick() // the category's starter
        waitFor("4 free AI messages left · Subscribe for more")
        // Turned on before the next send, so that message's reply is spoken and the playingKey
        // check below can pass.
        rule.onNodeWithContentDescription("Companion mode").performClick()
        send("i want an apple")
        waitFor("3 free AI messages left · Subscribe for more")
        assertTrue(has("I tidied your sentence") && has("More about “apple”"))
        assertTrue(has("End a sentence with a full stop or a question mark."))
        waitFor("want‿an  ·  an‿apple") // linking of the reply's target line
        rule.waitUntil(5_000) { AudioPlayer.playingKey == "reply:I want an apple.\nI tidie" } // the reply, spoken

        // Hold the mic while a loud tone comes in, then release.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Counts samples across reads, so the sine wave stays continuous from one buffer to the
        // next.
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                for (k in 0 until sizeInBytes / 2) {
                    // An amplitude of 12000 stays within the 16-bit range. A 440 Hz tone at 16 000
                    // samples per second repeats about every 36.4 samples.
                    val s = (12000 * sin(2 * Math.PI * 440 * t++ / 16000.0)).toInt()
                    // Stored little-endian: the low byte first, then the high byte.
                    audioData[offsetInBytes + 2 * k] = s.toByte(); audioData[offsetInBytes + 2 * k + 1] = (s shr 8).toByte()
                }
                // 16 000 samples × 2 bytes is 32 bytes per ms, so a 3200-byte read sleeps 100 ms.
                Thread.sleep(sizeInBytes / 32L) // real time at 16 kHz, 16 bit
                return sizeInBytes
            }
        })
        val mic = rule.onNodeWithContentDescription("Hold to talk")
        mic.performTouchInput { down(center) }
        // Holds the mic for 1.2 s, which is about 19 200 samples of tone.
        Thread.sleep(1200)
        mic.performTouchInput { up() }
        // This reply comes from the voice request, which uses one more free ask.
        waitFor("Say it once more!")
        assertTrue(has("(voice message,") && has("Pronunciation: good · Clear and loud enough."))

        // Back to the Learn tab and in again: the thread was kept.
        rule.onNodeWithContentDescription("Back").performClick()
        // Back lands on the Learn tab, so the category has to be found again.
        openCoffeeShop()
        rule.onNodeWithText("Chat").performClick()
        waitFor("I tidied your sentence")
        assertTrue(has("(voice message,"))
    }

    // A message typed while a reply still streams waits in the composer until the reply is done,
    // so the reply's partials can't drop it from the thread.
    @Test fun categoryChat_sendWhileStreaming() {
        openCoffeeShop()
        rule.onNodeWithText("Chat").performClick()
        // Sent from the keyboard, as the starters hold a Send of their own; 120 partials, 15 ms apart.
        val field = rule.onNode(hasSetTextAction())
        // One message of 120 words, "w1 w2 … w120", sent with the keyboard action.
        field.performTextInput((1..120).joinToString(" ") { "w$it" }); field.performImeAction()
        // Waits for only the start of the streamed reply, so the next message is typed while the
        // stream is still running.
        waitFor("W1 w2")
        field.performTextInput("and one more"); field.performImeAction()
        // The reply is complete once it names the last word.
        waitFor("More about “w120”") // the finished reply
        assertTrue(has("and one more"))
    }

    // Copy and delete through a message's menu, then clear history re-seeds the welcome.
    @Test fun categoryChat_copyDeleteClear() {
        val welcome = "Welcome to the coffee shop! Try ordering something."
        openCoffeeShop()
        rule.onNodeWithText("Chat").performClick()
        waitFor(welcome)
        rule.onNodeWithText(welcome).performTouchInput { longClick() }
        rule.onNodeWithText("Copy").performClick()
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
        // primaryClip is null when nothing was copied, and !! then fails the test.
        assertEquals(welcome, clip!!.getItemAt(0).text.toString())

        rule.onNodeWithText(welcome).performTouchInput { longClick() }
        rule.onNodeWithText("Delete").performClick()
        // The second "Delete" is the confirmation dialog's button.
        rule.onNodeWithText("Delete").performClick() // the confirmation
        // Polled, because the message is removed asynchronously.
        rule.waitUntil(5_000) { !has(welcome) }

        rule.onNodeWithContentDescription("Clear history").performClick()
        // The welcome reappearing shows the thread was re-seeded.
        waitFor(welcome)
    }

    // A voice quota used up on the server (tts answers 402) raises the paywall, which says so.
    @Test fun voiceQuota_raisesPaywall() {
        // Spends the voice quota before the UI asks for anything. Backend's tts route answers 402
        // once ttsUsed reaches free_tts, so the welcome's own spoken line is refused. close()
        // releases each response body.
        runBlocking { repeat(100) { Net.api.tts(TtsRequest("", "line $it")).close() } }
        openCoffeeShop() // its welcome is spoken
        waitFor("You've used up your free voice time.")
        assertTrue(has("Unlimited tutor chat"))
    }

    // The tutor's own chat: the last free ask shows 0 left, the next one meets the server's 402,
    // and with the gates re-read the entitlement itself closes the chat.
    @Test fun tutorChat_freeAsksQuotaThenGate() {
        // Uses four of the five free asks beforehand, so "good morning" uses the last one and
        // shows 0 left.
        runBlocking { repeat(4) { Net.api.tutorReply(TutorReplyRequest("hello")) } }
        openCoffeeShop()
        rule.onNodeWithText("👩‍🏫").performClick() // the category's tutor
        waitFor("Hi, I'm Emma!")
        send("good morning")
        waitFor("0 free AI messages left · Subscribe for more")
        send("how are you")
        // With no asks left, useAsk throws 402 before any reply is built.
        waitFor("You've used up this month's free AI messages. Upgrade to keep chatting.")
        // The refused message got no tidied reply.
        assertFalse(has("How are you."))

        // Makes the app fetch the entitlement again. Backend builds it from asksLeft, which is now
        // 0, so the next send meets the Premium gate instead of the server.
        Session.invalidateGates()
        send("still there")
        waitFor("Chatting with the tutor is a Premium feature.")
    }
}
