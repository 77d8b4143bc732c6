package food.togo.mecora.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * IO dispečeryje išsprendžiam lokalų failą (o jei [track] — ir trukmę), tada start + progreso
 * poll'as. Token patikra po kiekvieno await — pasenęs kvietimas nieko nebepaleidžia.
 */
internal suspend fun playResolved(url: String, token: Int, track: Boolean, onComplete: (() -> Unit)?) {
    // Falls back to the original url when no local file is found.
    val playUrl = withContext(Dispatchers.IO) { AudioPlayer.localPath(url) } ?: url
    // A newer play call changes playToken during the await, so this stale call starts nothing.
    if (token != AudioPlayer.playToken) return
    if (track) {
        val d = withContext(Dispatchers.IO) { AudioPlayer.probeDurationMs(playUrl) }
        if (token != AudioPlayer.playToken) return
        AudioPlayer.probedDurationMs = d
    }
    AudioPlayer.start(playUrl, onComplete = onComplete)
    if (track) AudioPlayer.startProgressPoll()
}
