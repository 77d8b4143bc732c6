package food.togo.mecora.ui.chat

import food.togo.mecora.audio.AudioPlayer

private class SentencePlayClick(
    private val clipFor: (String) -> String?,
    private val lessonSentences: List<Pair<Int, String>>,
) : (Int, String) -> Unit {
    // Plays the lesson's sentences from the tapped one onward; an armed
    // sentence starts looping instead, a looping one stops.
    override fun invoke(secIndex: Int, en: String) {
        // The key carries the section index, so one sentence in two sections gets separate keys.
        val seqId = "exsent:$secIndex:$en"
        if (AudioPlayer.loopKey == seqId) {
            AudioPlayer.stop()
        } else if (AudioPlayer.armedKey == seqId) {
            AudioPlayer.startLoop(seqId, clipFor(en))
        } else {
            val start = lessonSentences.indexOfFirst {
                it.first == secIndex && it.second == en
            }.let { if (it >= 0) it else 0 }
            val playable = lessonSentences.drop(start).map { (si, sen) ->
                "exsent:$si:$sen" to (clipFor(sen) ?: "")
            }
            AudioPlayer.playExamplesDown(playable, seqId)
        }
    }
}
