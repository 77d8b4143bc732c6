package food.togo.mecora.audio

import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import food.togo.mecora.AppConfig
import food.togo.mecora.data.Lang
import food.togo.mecora.net.Net
import food.togo.mecora.net.TtsRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import java.io.File
import java.net.URL
import java.util.UUID

/**
 * App-wide player: one MediaPlayer at a time for clips, sequences, loops and TTS speech.
 * Compose reads the keys and progress as state; every new play bumps [playToken].
 */
object AudioPlayer {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var player: MediaPlayer? = null
    private var job: Job? = null
    private var pollJob: Job? = null
    private var cacheDir: File? = null
    private var defaultVoice: String? = null
    private var seqItems: List<Pair<String, String>> = emptyList()
    private val speeds = listOf(0.75f, 1f, 1.25f, 1.5f)

    var playToken = 0; private set
    /** Key of the item being played (null when idle). */
    var playingKey by mutableStateOf<String?>(null); private set
    /** Key tapped once: the next tap on it loops it. */
    var armedKey by mutableStateOf<String?>(null); private set
    var loopKey by mutableStateOf<String?>(null); private set
    var activeSeqId by mutableStateOf<String?>(null); private set
    var positionMs by mutableIntStateOf(0); private set
    var durationMs by mutableIntStateOf(0); private set
    var progress by mutableFloatStateOf(0f); private set
    var speed by mutableFloatStateOf(1f); private set
    var voiceQuotaHit by mutableStateOf(false); private set

    /** Position already played before the current clip started (ms). */
    var baseMs = 0; private set
    var playStartWallMs = 0L; private set
    var probedDurationMs = 0; private set
    var seqDurations: List<Int> = emptyList(); private set
    var seqGapMs = 300L; private set

    fun setCacheDir(dir: File) { cacheDir = dir }

    /** The backend's default voice is asked again, for the current native language. */
    fun resetDefaultVoice() { defaultVoice = null }

    private suspend fun voice(voiceId: String?): String = voiceId ?: defaultVoice
        ?: (runCatching { Net.api.voiceDefault(Lang.nativeCode()) }.getOrNull()?.voiceId ?: "")
            .also { if (it.isNotEmpty()) defaultVoice = it }

    fun stop() {
        playToken++
        job?.cancel(); pollJob?.cancel()
        player?.release(); player = null
        playingKey = null; armedKey = null; loopKey = null; activeSeqId = null
        positionMs = 0; durationMs = 0; progress = 0f
        baseMs = 0; playStartWallMs = 0L; probedDurationMs = 0; seqDurations = emptyList()
    }

    /** Plays [url] (a file path or URL) now; [onComplete] runs when it ends (never while looping). */
    fun start(url: String, loop: Boolean = false, onComplete: (() -> Unit)? = null) {
        player?.release()
        val mp = MediaPlayer()
        player = mp
        try { mp.setDataSource(url) } catch (e: Exception) { stop(); return }
        mp.isLooping = loop
        mp.setOnPreparedListener {
            if (speed != 1f) it.playbackParams = PlaybackParams().setSpeed(speed)
            it.start()
            playStartWallMs = System.currentTimeMillis()
        }
        mp.setOnCompletionListener { playStartWallMs = 0L; onComplete?.invoke() }
        mp.prepareAsync()
    }

    fun cycleSpeed() {
        speed = speeds[(speeds.indexOf(speed) + 1) % speeds.size]
        // Progress goes on from the current position at the new speed.
        if (playStartWallMs > 0L) { baseMs = positionMs; playStartWallMs = System.currentTimeMillis() }
        player?.takeIf { it.isPlaying }?.playbackParams = PlaybackParams().setSpeed(speed)
    }

    /** Loops one clip; a null url (no clip) just stops. */
    fun startLoop(key: String, url: String?) {
        stop()
        if (url == null) return
        playingKey = key; armedKey = key; loopKey = key
        start(url, loop = true) {}
    }

    fun speakText(key: String, text: String, voiceId: String?, lang: String) {
        stop()
        val token = playToken
        playingKey = key
        job = scope.launch { speakText(token, text, voice(voiceId), lang) }
    }

    fun speakLoop(key: String, text: String, voiceId: String?, lang: String) {
        stop()
        val token = playToken
        playingKey = key
        job = scope.launch { speakLoop(token, key, text, voice(voiceId), lang) }
    }

    /** Speaks [items] (key to text) one after another; [armKey] is armed for a loop. */
    fun speakExamplesDown(items: List<Pair<String, String>>, armKey: String, voiceId: String?, langFor: ((String) -> String)? = null) {
        stop()
        val token = playToken
        playingKey = items.firstOrNull()?.first
        job = scope.launch { speakExamplesDown(token, armKey, items, voice(voiceId), langFor) }
    }

    /** Plays [items] (key to url) one after another; [armKey] is armed for a loop. */
    fun playExamplesDown(items: List<Pair<String, String>>, armKey: String, seqId: String = "ex-seq") {
        startSequence(seqId, items, 300L)
        armedKey = armKey
    }

    /** A narration (one clip with progress) stops when tapped again. */
    fun toggleNarration(id: String, url: String) {
        if (activeSeqId == id) { stop(); return }
        stop()
        val token = playToken
        activeSeqId = id; playingKey = id
        job = scope.launch { playResolved(url, token, track = true) { stop() } }
    }

    fun toggleSequence(seqId: String, pairs: List<Pair<String, String>>) {
        if (activeSeqId == seqId) stop() else startSequence(seqId, pairs)
    }

    fun startSequence(seqId: String, playable: List<Pair<String, String>>, gapMs: Long = 300L) {
        stop()
        activeSeqId = seqId; seqItems = playable; seqGapMs = gapMs
        job = scope.launch {
            val durations = withContext(Dispatchers.IO) {
                // An unresolvable or unprobed item counts as 0 ms, so durations stay index-aligned with
                // playable.
                playable.map { (_, rawUrl) -> localPath(rawUrl)?.let { probeDurationMs(it) } ?: 0 }
            }
            // Another sequence took over during probing, so this one is abandoned.
            if (activeSeqId != seqId) return@launch
            seqDurations = durations
            probedDurationMs = durations.sum()
            playSeqItem(0)
            startProgressPoll()
        }
    }

    /** Plays item [i] of the sequence; past the last item the sequence ends. */
    fun playSeqItem(i: Int) {
        val (key, url) = seqItems.getOrNull(i) ?: return stop()
        playingKey = key
        baseMs = seqDurations.take(i).sum()
        // An item without a file keeps its slot but is skipped.
        if (url.isBlank()) return playSeqItem(i + 1)
        val token = playToken
        job = scope.launch { playResolved(url, token, track = false) { job = scope.launch { playSeqItemAfterGap(i) } } }
    }

    fun startProgressPoll() {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                val total = probedDurationMs
                if (total > 0 && playStartWallMs > 0L) {
                    // Wall time is scaled by playback speed, e.g. 2000 ms at speed 1.5 counts as 3000 ms.
                    val elapsed = ((System.currentTimeMillis() - playStartWallMs) * speed).toLong()
                    // Clamped so the position never passes the total duration.
                    val posMs = (baseMs + elapsed).coerceIn(0L, total.toLong()).toInt()
                    durationMs = total
                    positionMs = posMs
                    progress = (posMs.toFloat() / total).coerceIn(0f, 1f)
                }
                delay(60L)
            }
        }
    }

    /** A local file for [url]: the file itself, or a copy downloaded into the cache dir; null if none. */
    fun localPath(url: String): String? {
        if (url.isBlank()) return null
        if (File(url).isFile) return url
        val f = File(cacheDir ?: return null, "clip-" + UUID.nameUUIDFromBytes(url.toByteArray()))
        if (f.length() > 0) return f.path
        return runCatching { f.writeBytes(URL(AppConfig.absolute(url)).readBytes()); f.path }.getOrNull()
    }

    /** Duration of a local file in ms, 0 when unknown. */
    fun probeDurationMs(path: String): Int = runCatching {
        val r = MediaMetadataRetriever()
        try { r.setDataSource(path); r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull() }
        finally { r.release() }
    }.getOrNull() ?: 0

    /** Speech for [text] from the backend's tts, cached as a file per voice, language and text. */
    suspend fun ttsFile(text: String, voiceId: String, lang: String?): String? {
        val f = File(cacheDir ?: return null, "tts-" + UUID.nameUUIDFromBytes("$voiceId|$lang|$text".toByteArray()))
        if (f.length() > 0) return f.path
        return try {
            f.writeBytes(Net.api.tts(TtsRequest(voiceId, text, lang = lang)).bytes()); f.path
        } catch (e: HttpException) {
            // 402: the voice quota is used up.
            if (e.code() == 402) withContext(Dispatchers.Main) { markVoiceQuotaHit() }
            null
        } catch (e: Exception) { null }
    }

    /**
     * Only sets the flag; nothing here clears it.
     */
    private suspend fun markVoiceQuotaHit() { voiceQuotaHit = true }

    private suspend fun speakLoop(token: Int, key: String, text: String, voiceId: String, lang: String) {
        val file = withContext(Dispatchers.IO) { ttsFile(text, voiceId, lang) }
        // If another play started while the speech file was being generated, this result is dropped.
        if (token != playToken) return
        if (file == null) { stop(); return }
        playingKey = key; armedKey = key; loopKey = key
        // Progress for the looped speech counts from zero.
        baseMs = 0
        start(file, loop = true) {}
    }

    private suspend fun speakText(token: Int, text: String, voiceId: String, lang: String) {
        val file = withContext(Dispatchers.IO) { ttsFile(text, voiceId, lang) }
        if (token != playToken) return
        if (file == null) { stop(); return }
        // When the speech ends once, the player stops.
        start(file) { stop() }
    }

    /**
     * Resolves the local file on the IO dispatcher (and, if [track], the duration too), then start +
     * progress poll. Token check after each await: a stale call starts nothing.
     */
    internal suspend fun playResolved(url: String, token: Int, track: Boolean, onComplete: (() -> Unit)?) {
        // Falls back to the original url when no local file is found.
        val playUrl = withContext(Dispatchers.IO) { localPath(url) } ?: url
        // A newer play call changes playToken during the await, so this stale call starts nothing.
        if (token != playToken) return
        if (track) {
            val d = withContext(Dispatchers.IO) { probeDurationMs(playUrl) }
            if (token != playToken) return
            probedDurationMs = d
        }
        start(playUrl, onComplete = onComplete)
        if (track) startProgressPoll()
    }

    /**
     * Pause of [seqGapMs], then the next item of the sequence; if activeSeqId was cleared in the
     * meantime, playing stops.
     */
    internal suspend fun playSeqItemAfterGap(i: Int) {
        delay(seqGapMs)
        // A cleared activeSeqId means the sequence was stopped during the delay.
        if (activeSeqId != null) playSeqItem(i + 1)
    }

    /**
     * The examples' TTS files are prepared in parallel on the IO dispatcher and played as the
     * sequence "ex-seq"; [armKey] is set as the armed key.
     */
    suspend fun speakExamplesDown(
        token: Int,
        armKey: String,
        items: List<Pair<String, String>>,
        voiceId: String,
        langFor: ((String) -> String)?,
    ) {
        val localized =
            withContext(Dispatchers.IO) {
                coroutineScope {
                    // awaitAll keeps items order whatever order the calls finish in; a missing TTS
                    // file becomes an empty path, so every key keeps its slot.
                    items
                        .map { (key, text) ->
                            async { key to ttsFile(text, voiceId, langFor?.invoke(key)).orEmpty() }
                        }.awaitAll()
                }
            }
        // A newer play call during preparation drops this sequence.
        if (token != playToken) return
        startSequence("ex-seq", localized, 300L)
        armedKey = armKey
    }
}
