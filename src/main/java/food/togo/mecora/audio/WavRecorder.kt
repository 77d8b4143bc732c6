package food.togo.mecora.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

/** Minimum length (≈0.5 s) and minimum voice level to accept a take (filters out taps and silence). */
class WavRecorder(private val dir: File) {

    private var rec: AudioRecord? = null
    private var file: File? = null
    private var bytes = 0L
    @Volatile private var running = false
    private var thread: Thread? = null

    // Voice level [0..1] of the current recording.
    @Volatile
    var level: Float = 0f
        private set
    @Volatile private var peak = 0

    // When the current recording started (ms).
    var startedAt: Long = 0L
        private set

    // Minimum level to accept a take.
    private val speechPeak = 1500

    @Suppress("MissingPermission")
    fun start(): Boolean {
        // Ends any take still running, since only one AudioRecord is held at a time.
        stop()
        val sampleRate = 16000
        val minBuf = AudioRecord.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) return false
        val r = try {
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuf * 4)
        } catch (e: Exception) { null } ?: return false
        // A recorder that failed to initialize is released here, because it is never stored in
        // rec.
        if (r.state != AudioRecord.STATE_INITIALIZED) { r.release(); return false }

        val f = File(dir, "companion-${System.currentTimeMillis()}.wav")
        val raf = RandomAccessFile(f, "rw")
        // Reserves 44 bytes for the WAV header, which the thread overwrites once the data size is
        // known.
        raf.write(ByteArray(44)) // provisional header, written at the end
        rec = r; file = f; bytes = 0L; peak = 0; running = true
        startedAt = System.currentTimeMillis()
        r.startRecording()

        thread = Thread {
            val buf = ByteArray(minBuf)
            while (running) {
                val n = r.read(buf, 0, buf.size)
                if (n > 0) {
                    raf.write(buf, 0, n)
                    bytes += n
                    var max = 0
                    var i = 0
                    // Samples are 16-bit little-endian; a trailing odd byte is skipped.
                    while (i + 1 < n) {
                        val s = (buf[i].toInt() and 0xff) or (buf[i + 1].toInt() shl 8)
                        val v = abs(s.toShort().toInt())
                        if (v > max) max = v
                        i += 2
                    }
                    if (max > peak) peak = max
                    // A sample of 8000 or more shows as full level.
                    level = (max / 8000f).coerceIn(0f, 1f)
                }
            }
            // stop() may throw if recording never started; release still runs.
            try { r.stop() } catch (_: Exception) {}
            r.release()
            // Closes the WAV with its correct header.
            val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            // The RIFF size is data plus the 36 header bytes after it; the byte rate is 16000 × 2
            // = 32000 per second.
            h.put("RIFF".toByteArray()).putInt((36 + bytes).toInt())
                .put("WAVE".toByteArray()).put("fmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(sampleRate).putInt(sampleRate * 2)
                .putShort(2).putShort(16).put("data".toByteArray()).putInt(bytes.toInt())
            raf.seek(0); raf.write(h.array()); raf.close()
        }.also { it.start() }
        return true
    }

    /** Stops and returns the saved file, or null if it was a tap (too short) or silence. */
    fun stop(): File? {
        if (!running) return null
        running = false
        // Waits up to 1.5 s for the thread to finish and write the header.
        thread?.join(1500)
        thread = null
        rec = null
        val f = file; file = null; level = 0f
        // 16000 bytes is 0.5 s at 32000 bytes per second. Short or silent takes are deleted.
        if (f == null || bytes < 16000L /* <0.5 s */ || peak < speechPeak) { f?.delete(); return null }
        return f
    }

    /** Discards the take. */
    fun discard() { stop()?.delete() }

    val isRecording get() = running
}
