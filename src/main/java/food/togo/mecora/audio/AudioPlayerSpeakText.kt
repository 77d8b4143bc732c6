package food.togo.mecora.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun speakText(token: Int, text: String, voiceId: String, lang: String) {
    val file = withContext(Dispatchers.IO) { AudioPlayer.ttsFile(text, voiceId, lang) }
    if (token != AudioPlayer.playToken) return
    if (file == null) { AudioPlayer.stop(); return }
    // When the speech ends once, the player stops.
    AudioPlayer.start(file) { AudioPlayer.stop() }
}
