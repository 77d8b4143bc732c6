/*
 * Drives AudioPlayer against Robolectric's shadow MediaPlayer. Each test fetches narration URLs
 * from the feed through Net, calls AudioPlayer, then advances the main looper and checks
 * AudioPlayer's public keys and the state of the newest shadow player. The create listener appends
 * every shadow player to players, so players.last() is always the most recent MediaPlayer.
 * AudioPlayer is reached statically, so its state outlives a single test, and media() stops it
 * before each one. All timing rests on the 1000 ms clip length set in media() plus
 * AudioPlayer.seqGapMs.
 */
package food.togo.mecora

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import food.togo.mecora.audio.AudioPlayer
import food.togo.mecora.net.Net
import food.togo.mecora.stubs.Backend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import java.io.File
import java.time.Duration

/** AudioPlayer plays URLs and TTS speech, sequences with gaps, loops, stop and speed. */
@RunWith(AndroidJUnit4::class)
class AudioTest {
    /**
     * Launches MainActivity for each test; urlAndTtsPlay reads this activity's cacheDir to find
     * the TTS file.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A new list for each test instance, filled in creation order by the listener in media().
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    companion object {
        @BeforeClass @JvmStatic fun up() { Backend.ensureStarted() }
    }

    @Before fun media() {
        // Robolectric's MediaPlayer plays every data source as a 1 s clip.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        AudioPlayer.stop()
    }

    /**
     * Moves the main looper's clock forward by ms and runs every delayed post that falls due, so
     * clip ends and sequence gaps fire at exact times.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Polls up to 500 times, sleeping 10 ms and idling the looper on each pass, which is about 5
     * s. This covers work finishing off the main thread, such as network fetches, before the test
     * fails.
     */
    private fun waitFor(what: () -> Boolean) {
        repeat(500) { if (what()) return; Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        fail("timed out")
    }
    /**
     * False while no player has been created yet.
     */
    private fun started() = players.lastOrNull()?.state == State.STARTED
    /**
     * Blocks on the feed request, keeps only items with audio, and turns each path into an
     * absolute URL with AppConfig.absolute.
     */
    private fun feedAudio(): List<String> = runBlocking { Net.api.feed() }.items.mapNotNull { it.audio }.map { AppConfig.absolute(it) }

    @Test fun urlAndTtsPlay() {
        // A narration URL from the backend plays, and a second tap stops it.
        val url = feedAudio().first()
        AudioPlayer.toggleNarration("feed:a", url)
        waitFor { started() }
        assertEquals("feed:a", AudioPlayer.activeSeqId)
        AudioPlayer.toggleNarration("feed:a", url)
        assertNull(AudioPlayer.activeSeqId)
        assertEquals(State.END, players.last().state)

        // TTS text: fetched from the backend, cached in the app's cache dir, played once.
        AudioPlayer.speakText("reply:hi", "Hello there", null, "en-US")
        waitFor { started() }
        assertEquals("reply:hi", AudioPlayer.playingKey)
        val cached = rule.activity.cacheDir.listFiles { f: File -> f.name.startsWith("tts-") }!!.single()
        // The first four bytes must be the RIFF header of a WAV container.
        assertEquals("RIFF", String(cached.readBytes().copyOf(4)))
        // 1100 ms covers the 1000 ms clip plus a margin, so the completion callback has run.
        idle(1100)
        assertNull(AudioPlayer.playingKey)
    }

    @Test fun sequenceLoopStopAndSpeed() {
        val urls = feedAudio()
        // If the feed has only one audio URL, the list is doubled so the destructuring still finds
        // two entries.
        val (a, b) = if (urls.size > 1) urls else urls + urls
        // Play-from-here: the first item plays and is armed; the next one starts after the gap.
        AudioPlayer.playExamplesDown(listOf("a" to a, "b" to b), "a")
        waitFor { started() }
        assertEquals("a" to "a", AudioPlayer.playingKey to AudioPlayer.armedKey)
        // Worked example with gap G: at 1000 + G/2 ms, clip a has ended but the gap has not, so a
        // is still the playing key. After G more ms, at 1000 + 1.5G, b has started.
        idle(1000 + AudioPlayer.seqGapMs / 2)
        assertEquals("a", AudioPlayer.playingKey)
        idle(AudioPlayer.seqGapMs)
        assertEquals("b", AudioPlayer.playingKey)
        waitFor { started() && players.size >= 2 }

        // The armed item's next tap loops it: the same player plays on past its end.
        AudioPlayer.startLoop("a", a)
        waitFor { started() }
        val looping = players.last()
        // 2500 ms is two and a half clip lengths. Seeing no new player and a STARTED state shows
        // the loop restarts the same player.
        idle(2500)
        assertSame(looping, players.last())
        assertEquals(State.STARTED, looping.state)
        assertEquals("a", AudioPlayer.loopKey)

        // Speed cycles through its steps and back, on the playing clip.
        val first = AudioPlayer.speed
        // Four cycles go through every step once. The last speed equal to the first shows the
        // cycle has a period of four.
        val seen = (1..4).map { AudioPlayer.cycleSpeed(); AudioPlayer.speed }
        assertEquals(listOf(0.75f, 1f, 1.25f, 1.5f), seen.sorted())
        assertEquals(first, seen.last())

        // Stop clears every key and releases the player.
        AudioPlayer.stop()
        assertEquals(listOf(null, null, null, null),
            listOf(AudioPlayer.playingKey, AudioPlayer.armedKey, AudioPlayer.loopKey, AudioPlayer.activeSeqId))
        assertEquals(State.END, looping.state)
    }
}
