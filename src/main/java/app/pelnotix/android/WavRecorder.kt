/*
 * Records microphone audio into a 16 kHz mono 16-bit WAV file under dir, with one file per
 * instance, named at construction. start creates and checks an AudioRecord, then starts a
 * background thread. That thread writes a placeholder header, streams PCM until running is cleared
 * or a read fails, releases the recorder and rewrites the header with the real length. stop and
 * cancel both clear the flag and wait up to 3 s for the thread. stop then returns the path and
 * duration, or deletes an empty file, and cancel always deletes the file.
 */
package app.pelnotix.android

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 把麦克风的 PCM 直接写成 wav 文件：16kHz 单声道 16bit，一分钟约 1.9MB。
 */
class WavRecorder(dir: File) {

    private val file = File(dir, "rec_${System.currentTimeMillis()}.wav")
    private var thread: Thread? = null
    private val running = AtomicBoolean(false)
    /**
     * Written only by the pump thread and read by stop after joining that thread.
     */
    private var pcmBytes = 0L
    private var record: AudioRecord? = null

    /** 返回 false 表示开不了：拿不到缓冲区大小、创建失败或初始化失败。 */
    fun start(): Boolean {
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        )
        // getMinBufferSize returns a negative error code when these parameters are not supported.
        if (minBuf <= 0) return false

        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf * 2, 8_192),
            )
        } catch (e: Exception) {
            return false
        }

        // Construction can return an object that is not usable; it is released so the microphone
        // is not held.
        if (rec.state != AudioRecord.STATE_INITIALIZED) {
            rec.release()
            return false
        }

        record = rec
        running.set(true)
        thread = Thread({ pump(rec) }, "pelnotix-wav").apply { start() }
        return true
    }

    private fun pump(r: AudioRecord) {
        val buf = ByteArray(8_192)
        RandomAccessFile(file, "rw").use { out ->
            // 先占 44 字节的头，停录时再回填长度——事先不知道录多久
            out.write(ByteArray(WAV_HEADER))

            r.startRecording()
            while (running.get()) {
                val n = r.read(buf, 0, buf.size)
                // A read of zero bytes just loops again.
                if (n > 0) {
                    out.write(buf, 0, n)
                    pcmBytes += n
                } else if (n < 0) {
                    break  // 读出错就停，别空转
                }
            }
            r.stop()
            r.release()

            // Seeking to the start overwrites the 44 placeholder bytes with the real header.
            out.seek(0)
            out.write(header(pcmBytes))
        }
    }

    class Result(val path: String, val durationMs: Long)

    /** null 表示一点 PCM 都没录进来。 */
    fun stop(): Result? {
        running.set(false)
        thread?.join(3_000)

        if (pcmBytes <= 0) {
            file.delete()
            return null
        }
        /**
         * Bytes divided by 32,000 per second; for example, 1,920,000 PCM bytes gives 60,000 ms.
         */
        val ms = pcmBytes * 1000 / (SAMPLE_RATE * 2)  // 16bit 单声道
        return Result(file.path, ms)
    }

    fun cancel() {
        running.set(false)
        thread?.join(3_000)
        file.delete()
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val WAV_HEADER = 44

        fun header(pcmBytes: Long): ByteArray {
            // The RIFF size excludes the 8 bytes of the tag and the size field itself, so it
            // equals pcmBytes + 36.
            val total = pcmBytes + WAV_HEADER - 8
            val byteRate = SAMPLE_RATE * 2  // 单声道 16bit
            return ByteBuffer.allocate(WAV_HEADER).order(ByteOrder.LITTLE_ENDIAN).apply {
                put("RIFF".toByteArray())
                putInt(total.toInt())
                put("WAVE".toByteArray())
                put("fmt ".toByteArray())
                putInt(16)                     // fmt 块长度
                putShort(1)                    // PCM
                putShort(1)                    // 单声道
                putInt(SAMPLE_RATE)
                putInt(byteRate)
                // Block align is channels times bytes per sample: 1 × 2.
                putShort(2)                    // 每帧字节数
                putShort(16)                   // 采样位数
                put("data".toByteArray())
                putInt(pcmBytes.toInt())
            }.array()
        }
    }
}
