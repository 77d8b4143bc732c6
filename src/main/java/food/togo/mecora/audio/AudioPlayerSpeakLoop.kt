package food.togo.mecora.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun speakLoop(token: Int, key: String, text: String, voiceId: String, lang: String) {
    val file = withContext(Dispatchers.IO) { AudioPlayer.ttsFile(text, voiceId, lang) }
    // If another play started while the speech file was being generated, this result is dropped.
    if (token != AudioPlayer.playToken) return
    if (file == null) { AudioPlayer.stop(); return }
    AudioPlayer.playingKey = key; AudioPlayer.armedKey = key; AudioPlayer.loopKey = key
    // Progress for the looped speech counts from zero.
    AudioPlayer.baseMs = 0
    AudioPlayer.start(file, loop = true) {}
}
