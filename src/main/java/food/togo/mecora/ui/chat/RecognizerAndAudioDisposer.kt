package food.togo.mecora.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import food.togo.mecora.audio.AudioPlayer

/** Destroys the speech recognizer and stops audio when the screen leaves
 *  composition (a DisposableEffect onDispose body). */
class RecognizerAndAudioDisposer internal constructor(private val recognizer: PracticeRecognizer) : DisposableEffectResult {
    /**
     * Destroy also clears the recognizer reference, so any later start() builds a new one.
     */
    override fun dispose() { recognizer.destroy(); AudioPlayer.stop() }
}
