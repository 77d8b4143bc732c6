// Stand-in for the voice service: "speech" is a plain tone whose length follows the text (and whose
// pitch follows the voice), returned as a valid 16 kHz mono 16-bit WAV. Also reads back a WAV's
// length and loudness for the companion-voice stand-in.
package food.togo.mecora.stubs

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

internal object Wav {
    private const val RATE = 16000
    private const val GAP = 0.15

    /** Seconds of "speech" for a text: longer text, longer tone, capped at 6 s. */
    fun seconds(text: String): Double = min(6.0, 0.25 + 0.045 * text.trim().length)

    fun tone(text: String, voice: String = ""): ByteArray = tones(listOf(text), voice).first

    /** One tone per line with a short gap after each; also returns each line's start time in seconds. */
    fun tones(lines: List<String>, voice: String = ""): Pair<ByteArray, List<Double>> {
        val freq = 220.0 + voice.hashCode().mod(8) * 40
        val pcm = ByteArrayOutputStream()
        val starts = ArrayList<Double>()
        var t = 0.0
        for (line in lines) {
            starts += t
            val sec = seconds(line)
            val n = (sec * RATE).toInt()
            val fade = RATE / 50
            for (k in 0 until n) {
                val env = min(1.0, min(k, n - 1 - k).toDouble() / fade)
                val s = (sin(2 * PI * freq * k / RATE) * 0.3 * env * Short.MAX_VALUE).toInt()
                pcm.write(s and 0xff); pcm.write((s shr 8) and 0xff)
            }
            repeat((GAP * RATE).toInt() * 2) { pcm.write(0) }
            t += sec + GAP
        }
        return wrap(pcm.toByteArray()) to starts
    }

    private fun wrap(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(RATE); putInt(RATE * 2)
        putShort(2); putShort(16)
        put("data".toByteArray()); putInt(pcm.size); put(pcm)
    }.array()

    /** Length in seconds and RMS loudness (0..1) of a 16-bit mono WAV; zeros when it isn't one. */
    fun analyse(bytes: ByteArray): Pair<Double, Double> {
        if (bytes.size < 44 || String(bytes, 0, 4) != "RIFF") return 0.0 to 0.0
        val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        val rate = b.getInt(24).takeIf { it > 0 } ?: RATE
        // Walk the chunks to "data"; a recorder may leave its size unset, so the rest is read.
        var at = 12
        while (at + 8 <= bytes.size && String(bytes, at, 4) != "data") {
            val size = b.getInt(at + 4)
            if (size < 0) return 0.0 to 0.0
            at += 8 + size
        }
        val from = at + 8
        val count = (bytes.size - from).coerceAtLeast(0) / 2
        if (count == 0) return 0.0 to 0.0
        var sum = 0.0
        for (k in 0 until count) { val v = b.getShort(from + 2 * k) / 32768.0; sum += v * v }
        return count.toDouble() / rate to sqrt(sum / count)
    }
}
