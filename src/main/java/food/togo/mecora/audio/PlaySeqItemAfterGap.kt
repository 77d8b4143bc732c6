package food.togo.mecora.audio

import kotlinx.coroutines.delay

/**
 * Pauzė [AudioPlayer.seqGapMs], tada kitas sekos elementas — jei activeSeqId per tą laiką
 * išvalytas, toliau nebegrojam.
 */
internal suspend fun playSeqItemAfterGap(i: Int) {
    delay(AudioPlayer.seqGapMs)
    // A cleared activeSeqId means the sequence was stopped during the delay.
    if (AudioPlayer.activeSeqId != null) AudioPlayer.playSeqItem(i + 1)
}
