package food.togo.mecora.audio

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.startProgressPoll() {
    while (isActive) {
        val total = AudioPlayer.probedDurationMs
        if (total > 0 && AudioPlayer.playStartWallMs > 0L) {
            // Wall time is scaled by playback speed, e.g. 2000 ms at speed 1.5 counts as 3000 ms.
            val elapsed = ((System.currentTimeMillis() - AudioPlayer.playStartWallMs) * AudioPlayer.speed).toLong()
            // Clamped so the position never passes the total duration.
            val posMs = (AudioPlayer.baseMs + elapsed).coerceIn(0L, total.toLong()).toInt()
            AudioPlayer.durationMs = total
            AudioPlayer.positionMs = posMs
            AudioPlayer.progress = (posMs.toFloat() / total).coerceIn(0f, 1f)
        }
        delay(60L)
    }
}
