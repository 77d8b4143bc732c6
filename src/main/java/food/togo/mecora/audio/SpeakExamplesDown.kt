package food.togo.mecora.audio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Pavyzdžių TTS failai ruošiami lygiagrečiai IO dispečeryje ir grojami kaip seka "ex-seq";
 * [armKey] nustatomas kaip armuotas raktas.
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
                        async { (key to text).let { (k, t) -> (k to (langFor?.invoke(k))).let { (_, g) -> Pair(k, AudioPlayer.ttsFile(t, voiceId, g).orEmpty()) } } }
                    }.awaitAll()
            }
        }
    // A newer play call during preparation drops this sequence.
    if (token != AudioPlayer.playToken) return
    AudioPlayer.startSequence("ex-seq", localized, 300L)
    AudioPlayer.setArmedKey(armKey)
}
