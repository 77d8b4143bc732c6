package food.togo.mecora.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import food.togo.mecora.audio.AudioPlayer

private class NarrationBarItem(
    private val url: String,
    private val courseId: String,
    private val totalSections: Int,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Progress reads zero unless the active sequence is this narration, so another clip's
        // position never shows on this bar.
        val isThis = AudioPlayer.activeSeqId == "vocab-narr"
        val posMs = if (isThis) AudioPlayer.positionMs else 0
        val durMs = if (isThis) AudioPlayer.durationMs else 0
        NarrationBar(
            isThis,
            posMs,
            durMs,
            AudioPlayer.speed,
            { AudioPlayer.cycleSpeed() },
        ) {
            AudioPlayer.toggleNarration("vocab-narr", url)
            // Marks the vocab section on every tap of the bar, whichever way the narration
            // toggles.
            mark(courseId, totalSections, "vocab")
        }
    }
}
