/*
 * Drives VoiceNotes with a scripted transcriber and in-memory audio files, at a fixed clock and
 * device id. record() queues answers and then records "/a.wav" with a 3 s length, started a minute
 * before now. The cases check the note's status, whether its audio is deleted, the day's usage
 * count and each request sent. Answers are taken first in, first out, so each test queues exactly
 * the calls it expects.
 */
package app.pelnotix.events

import app.pelnotix.core.VoiceNotes
import app.pelnotix.core.VoiceOutcome
import app.pelnotix.core.model.VoiceRequest
import app.pelnotix.core.model.VoiceResponse
import app.pelnotix.core.model.VoiceStatus
import app.pelnotix.core.net.VoiceResult
import app.pelnotix.core.net.VoiceTranscriber
import app.pelnotix.core.platform.AudioFiles
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** VoiceNotes: what each transcription answer does to the note, its audio and the day's usage. */
@RunWith(RobolectricTestRunner::class)
class VoiceNotesTest {
    private val now = at(0, 12)
    private val store = memoryStore { now }
    /**
     * Mutable, so deletes can be checked and audio can be made to go missing.
     */
    private val disk = mutableMapOf("/a.wav" to byteArrayOf(1, 2, 3))
    private val answers = ArrayDeque<VoiceResult>()
    private val sent = mutableListOf<VoiceRequest>()
    private val files = object : AudioFiles {
        // A missing path throws FileNotFoundException, which VoiceNotes turns into the no_audio
        // failure.
        override suspend fun readBytes(path: String) = disk[path] ?: throw FileNotFoundException(path)
        override fun delete(path: String) { disk.remove(path) }
    }
    private val server = object : VoiceTranscriber {
        // removeFirst throws if no answer is queued, so a call the test did not expect fails the
        // test. Each call is also kept in sent.
        override suspend fun transcribe(request: VoiceRequest) = answers.removeFirst().also { sent += request }
    }
    private val notes = VoiceNotes(store, server, files, { now }, "dev1")

    /**
     * The fields are padded with spaces so the stored note shows they were trimmed.
     */
    private fun ok(title: String = " 买菜 ", note: String = " · 买牛奶 ") =
        VoiceResult.Ok(VoiceResponse(transcript = " 记得买牛奶 ", title = title, note = note))

    private fun record(vararg results: VoiceResult): VoiceOutcome {
        answers += results
        return runBlocking { notes.record("/a.wav", 3_000, now - 60_000) }
    }

    /**
     * Usage is counted per day, keyed by day(now).
     */
    private fun usage() = store.usage(day(now))

    @Test
    fun transcribedNoteIsStoredAndItsAudioDeleted() {
        val done = record(ok()) as VoiceOutcome.Done
        assertEquals(VoiceStatus.DONE, done.note.status)
        assertEquals(listOf("买菜", "· 买牛奶", "记得买牛奶"), done.note.run { listOf(title, note, transcript) })
        assertTrue(disk.isEmpty())
        assertEquals(1, usage())
        // The request carries the device id, the encoded audio, its format, the start time a
        // minute before now with a +08:00 offset, and the 3000 ms length.
        assertEquals(VoiceRequest("dev1", "AQID", "wav", day(now) + "T11:59:00+08:00", 3_000), sent.single())
    }

    @Test
    fun quotaKeepsTheNotePendingForTheNextSweep() {
        // Running out of quota waits with reason "quota" and does not count usage.
        assertEquals(VoiceOutcome.Waiting("quota"), record(VoiceResult.QuotaExceeded("明天零点")))
        val n = store.voiceNotes(VoiceStatus.PENDING).single()
        assertEquals("quota", n.failReason)
        assertEquals(0, usage())
        answers += ok()
        // retryPending runs the pending note again with the next queued answer.
        assertTrue(runBlocking { notes.retryPending() }.single() is VoiceOutcome.Done)
        assertEquals(VoiceStatus.DONE, store.voiceNote(n.id)!!.status)
    }

    @Test
    fun retryableFailureWaitsOtherFailuresStop() {
        // A retryable failure leaves the note pending.
        assertEquals(VoiceOutcome.Waiting("server_503"), record(VoiceResult.Failed("server_503", true)))
        assertEquals(VoiceStatus.PENDING, store.voiceNotes(VoiceStatus.PENDING).single().status)
        val id = store.voiceNotes(VoiceStatus.PENDING).single().id
        answers += VoiceResult.Failed("too_large", false)
        // A final failure marks the note FAILED, so retryPending later finds nothing to run.
        assertEquals(VoiceOutcome.Failed("too_large"), runBlocking { notes.retry(id) })
        assertEquals(VoiceStatus.FAILED to "too_large", store.voiceNote(id)!!.run { status to failReason })
        assertTrue(runBlocking { notes.retryPending() }.isEmpty())
        // Two requests were sent, one per answer. The audio stays because it is deleted only after
        // success.
        assertEquals(2, sent.size)
        assertTrue("audio kept for a later try", "/a.wav" in disk)
    }

    @Test
    fun missingAudioFailsWithoutAsking() {
        disk.clear()
        // No answer is queued, and the empty sent list shows the transcriber was never called.
        assertEquals(VoiceOutcome.Failed("no_audio"), record())
        assertEquals(VoiceStatus.FAILED, store.voiceNotes(VoiceStatus.FAILED).single().status)
        assertTrue(sent.isEmpty())
        // An id with no note gives the unknown_note failure.
        assertEquals(VoiceOutcome.Failed("unknown_note"), runBlocking { notes.retry("nope") })
    }

    @Test
    fun blankTitleFallsBackToTheNotesFirstLine() {
        // A blank title is replaced by the note's first line with its bullet removed.
        val done = record(ok(title = " ", note = "· 买牛奶\n· 取快递")) as VoiceOutcome.Done
        assertEquals("买牛奶", done.note.title)
    }
}
