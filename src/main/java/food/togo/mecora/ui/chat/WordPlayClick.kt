package food.togo.mecora.ui.chat

import food.togo.mecora.audio.AudioPlayer
import food.togo.mecora.data.Lesson
import food.togo.mecora.data.Word

private class WordPlayClick(
    private val index: Int,
    private val clipFor: (String) -> String?,
    private val word: Word,
    private val lesson: Lesson,
) : () -> Unit {
    override fun invoke() {
        val seqId = "wseq:$index"
        // Taps cycle: a looping word stops, an armed word starts looping, any other starts
        // sequential play.
        if (AudioPlayer.loopKey == seqId) {
            AudioPlayer.stop()
        } else if (AudioPlayer.armedKey == seqId) {
            AudioPlayer.startLoop(seqId, clipFor(word.en))
        } else {
            // Keys keep absolute indexes (index 3 gives wseq:3, wseq:4…), and a missing clip
            // becomes an empty string so later words keep their places.
            val playable = lesson.words.drop(index).mapIndexed { i, w ->
                "wseq:${index + i}" to (clipFor(w.en) ?: "")
            }
            AudioPlayer.playExamplesDown(playable, seqId, "words-seq")
        }
    }
}
