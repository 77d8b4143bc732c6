package food.togo.mecora.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.Pair

private suspend fun CoroutineScope.startSequence(seqId: String, playable: List<Pair<String, String>>) {
    val durations = withContext(Dispatchers.IO) {
        // An unresolvable or unprobed item counts as 0 ms, so durations stay index-aligned with
        // playable.
        playable.map { (_, rawUrl) -> AudioPlayer.localPath(rawUrl)?.let { AudioPlayer.probeDurationMs(it) } ?: 0 }
    }
    // Another sequence took over during probing, so this one is abandoned.
    if (AudioPlayer.activeSeqId != seqId) return
    AudioPlayer.seqDurations = durations
    AudioPlayer.probedDurationMs = durations.sum()
    AudioPlayer.playSeqItem(0)
    AudioPlayer.startProgressPoll()
}
