package food.togo.mecora.ui.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Mic dictation that captures the whole phrase. Partial results keep a
 * non-empty transcript as the user speaks; the final transcript is
 * delivered ONLY once both the "release" and the engine's result have arrived
 * (whichever is later). Blank results are ignored (they never overwrite the
 * last good transcript).
 */
internal class PracticeRecognizer(private val ctx: Context, private val localeTag: String) {
    private var sr: SpeechRecognizer? = null
    var transcript by mutableStateOf(""); private set
    val available get() = SpeechRecognizer.isRecognitionAvailable(ctx)

    // Delivery gating: we deliver once, as soon as BOTH (a) the user released
    // AND (b) the engine's final result (or an error) has arrived. Which one
    // comes first doesn't matter.
    private var released = false
    private var haveResult = false
    private var delivered = false
    var onFinal: ((String) -> Unit)? = null

    private fun ensure(): SpeechRecognizer {
        // Created once and reused for later phrases until destroy() clears it.
        sr?.let { return it }
        val r = SpeechRecognizer.createSpeechRecognizer(ctx)
        r.setRecognitionListener(object : RecognitionListener {
            override fun onReadyForSpeech(p: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(b: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
            override fun onPartialResults(p: Bundle?) {
                // Blank or missing partials are skipped, so the last non-empty transcript
                // survives.
                p?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.takeIf { it.isNotBlank() }?.let { transcript = it }
            }
            override fun onResults(b: Bundle?) {
                // The engine produced its final result (possibly AFTER release).
                doDeliver { b?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()?.takeIf { it.isNotBlank() }?.let { transcript = it } }
            }
            // An error still counts as the engine's result, so a pending release delivers the last
            // partial.
            override fun onError(error: Int) { doDeliver {} } // fall back to last partial
        })
        sr = r
        return r
    }

    /** Engine final result (or error) arrived — deliver now if the user already released. */
    private fun doDeliver(apply: () -> Unit) {
        // The transcript is updated before maybeDeliver, so delivery carries the final text rather
        // than the last partial.
        haveResult = true
        apply()
        maybeDeliver()
    }

    /** Deliver once, as soon as BOTH release and the engine result have happened
     *  (whichever is later). Idempotent. */
    private fun maybeDeliver() {
        // Release and result each call this; the later one delivers, and the delivered flag blocks
        // repeats.
        if (delivered || !released || !haveResult) return
        delivered = true
        onFinal?.invoke(transcript)
    }

    fun start() {
        // Clearing every gating flag lets a new phrase deliver after an earlier one did.
        transcript = ""; released = false; haveResult = false; delivered = false
        // With no recognizer, no result ever arrives, so onFinal never fires for this phrase.
        if (!available) return
        val i = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeTag)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
        }
        runCatching { ensure().startListening(i) }
    }

    /** Marks the phrase as released. Delivers immediately if the engine result
     *  had already arrived; otherwise stops listening so the engine produces its
     *  result, and maybeDeliver fires from the listener. */
    fun finish() {
        released = true
        // If the result is still pending, stopListening makes the engine finalize and the listener
        // delivers.
        if (haveResult) maybeDeliver()
        else runCatching { sr?.stopListening() }
    }

    /** Abort dictation for the active line. */
    fun stop() { runCatching { sr?.stopListening() } }

    fun reset() { transcript = ""; released = false; haveResult = false; delivered = false }

    /**
     * Clearing sr makes the next start() build a fresh recognizer.
     */
    fun destroy() { runCatching { sr?.destroy() }; sr = null }
}
