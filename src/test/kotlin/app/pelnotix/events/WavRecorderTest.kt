/*
 * Checks WavRecorder's fixed 44-byte header and what a recording leaves on disk. The microphone is
 * a Robolectric shadow fed from a Mic source, and record() waits until that source is done before
 * handing back the recorder. stop() then gives the file and its length, or null after pure
 * silence, and cancel() deletes the file.
 */
package app.pelnotix.events

import app.pelnotix.android.WavRecorder
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioRecord

/** WavRecorder: the WAV header it writes, and what a recording leaves on disk (microphone fed by ShadowAudioRecord). */
@RunWith(RobolectricTestRunner::class)
class WavRecorderTest {
    private val dir: File = Files.createTempDirectory("wav").toFile()

    /**
     * Clears the shadow's source after each test so the next one starts without the previous feed.
     */
    @After fun mic() = ShadowAudioRecord.clearSource()

    private fun record(bytes: Int): WavRecorder {
        val mic = Mic(bytes).also { ShadowAudioRecord.setSource(it) }
        val rec = WavRecorder(dir)
        assertTrue(rec.start())
        val until = System.currentTimeMillis() + 10_000
        // Polls every 5 ms for up to 10 s until the source has given out all its bytes.
        while (!mic.done && System.currentTimeMillis() < until) Thread.sleep(5)
        return rec
    }

    @Test
    fun headerDescribes16kMono16Bit() {
        val h = ByteBuffer.wrap(WavRecorder.header(32_000)).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44, h.capacity())
        assertEquals("RIFF", String(h.array(), 0, 4))
        // The RIFF size is the data size plus 36, so 32_000 gives 32_036.
        assertEquals(32_036, h.getInt(4))
        assertEquals("WAVEfmt ", String(h.array(), 8, 8))
        // Audio format 1 and channel count 1: plain PCM, mono.
        assertEquals(1.toShort(), h.getShort(20))
        assertEquals(1.toShort(), h.getShort(22))
        assertEquals(16_000, h.getInt(24))
        // The byte rate is 16_000 samples a second times 2 bytes, which is 32_000.
        assertEquals(32_000, h.getInt(28))
        // A block is 2 bytes, one 16-bit sample.
        assertEquals(2.toShort(), h.getShort(32))
        assertEquals(16.toShort(), h.getShort(34))
        assertEquals("data", String(h.array(), 36, 4))
        assertEquals(32_000, h.getInt(40))
    }

    @Test
    fun recordingWritesPcmBehindAFilledInHeader() {
        val result = record(64_000).stop()!!
        // 64_000 bytes at 32_000 bytes a second is 2_000 ms.
        assertEquals(2_000, result.durationMs)
        val bytes = File(result.path).readBytes()
        assertEquals(44 + 64_000, bytes.size)
        // The header written once recording is over must match header(64_000), so the size fields
        // are filled in.
        assertEquals(WavRecorder.header(64_000).toList(), bytes.take(44))
    }

    @Test
    fun silenceFromTheStartLeavesNoFile() {
        // A source that gives no bytes makes stop() return null and leaves the directory empty.
        assertNull(record(0).stop())
        assertTrue(dir.list()!!.isEmpty())
    }

    @Test
    fun cancelDeletesTheRecording() {
        record(8_192).cancel()
        assertFalse(dir.list()!!.any { it.endsWith(".wav") })
    }
}
