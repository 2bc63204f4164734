/*
 * Runs a full scan of the harness app and checks four jobs besides reading new screenshots. It
 * finishes shots left processing, applies calendar edits and deletions to the store, purges old
 * chat lines and transcribes pending voice notes. age() backdates rows by writing the app's
 * database file directly. Each of its UPDATEs has no WHERE clause, so it must run before any row
 * that should stay fresh is written.
 */
package app.pelnotix.shots

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.CalendarContract.Events
import app.pelnotix.AppHarness
import app.pelnotix.core.Outcome
import app.pelnotix.core.merge.Planned
import app.pelnotix.core.merge.ResultMerger
import app.pelnotix.core.model.Category
import app.pelnotix.core.model.EventStatus
import app.pelnotix.core.model.ScreenshotSource
import app.pelnotix.core.model.ScreenshotStatus
import app.pelnotix.core.model.VoiceStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

/** What a scan (on each return to the app) does besides reading new screenshots. */
class ScannerMaintenanceTest : AppHarness() {
    private val store get() = app.core.store
    /**
     * Wall time taken once; rows are backdated relative to it.
     */
    private val now = System.currentTimeMillis()

    /**
     * Blocks until the scan's job has finished, so assertions see all of its writes.
     */
    private fun scan() = runBlocking { app.scanner.scanAsync().join() }

    /** Sets a time column of the app's database, as if the row had been written at [at]. */
    private fun age(sql: String, at: Long) =
        app.openOrCreateDatabase("tiny.db", Context.MODE_PRIVATE, null).use { it.execSQL(sql, arrayOf(at)) }

    @Test
    fun shotLeftProcessingByAKilledAppIsFinished() {
        grantAll(); signIn()
        val png = chatPng(File(app.cacheDir, "stale.png"), "老同学", "明天晚上七点一起吃火锅")
        // The media library lists the image as added a day earlier, in seconds, so the stale shot
        // can be read again.
        media.add(png, dateAdded = now / 1000 - 86_400)
        val stale = app.core.pipeline.register("ms:1", ScreenshotSource.LIBRARY, now - 86_400_000L)!!.id
        store.setStatus(stale, ScreenshotStatus.PROCESSING)
        // At this point only the stale row exists, so it alone is aged by ten minutes.
        age("UPDATE screenshot SET updated_at = ?", now - 600_000L)
        // This row is fresh, and the scan must leave it processing: only rows processing for long
        // enough count as left behind.
        val busy = app.core.pipeline.register("ms:2", ScreenshotSource.LIBRARY, now)!!.id
        store.setStatus(busy, ScreenshotStatus.PROCESSING)

        scan()
        // The stale shot is run through the pipeline again and yields one event.
        assertEquals(ScreenshotStatus.DONE, store.screenshot(stale)!!.status)
        assertEquals(1, store.eventsForScreenshot(stale).size)
        assertEquals(ScreenshotStatus.PROCESSING, store.screenshot(busy)!!.status)
    }

    @Test
    fun calendarEditsAreTakenOverAndDeletionsRemembered() {
        grantAll()
        // Creates an event through the pipeline, so it also gets a calendar row, and returns the
        // stored event with that calendar id.
        fun add(title: String, start: Long) = runBlocking {
            val p = Planned(title, Category.MEETING, start, start + 3_600_000L, false, "Asia/Shanghai", null, emptyList(), emptyList(), 0.9)
            store.event((app.core.pipeline.create(p, null, "s1") as Outcome.Added).eventId)!!
        }
        val gone = add("周会", shanghaiMs(1, 10))
        val moved = add("面试", shanghaiMs(2, 15))
        // An app delete in the calendar stub only marks the row deleted, as Android does, and the
        // scan must read that mark.
        app.contentResolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, gone.calendarId!!.toLong()), null, null)
        // Moves the second event one hour later, from 15:00 to 16:00.
        app.contentResolver.update(ContentUris.withAppendedId(Events.CONTENT_URI, moved.calendarId!!.toLong()),
            ContentValues().apply { put(Events.DTSTART, shanghaiMs(2, 16)); put(Events.DTEND, shanghaiMs(2, 17)) }, null, null)

        scan()
        assertEquals(EventStatus.REJECTED, store.event(gone.id)!!.status)
        // The deletion is remembered as a rejected fingerprint with no thread, so the same
        // proposal would be dropped later.
        assertTrue(store.isRejected(ResultMerger.fingerprint(null, gone.startAt, gone.timezone, gone.title)))
        val after = store.event(moved.id)!!
        // The calendar's new start is taken over, and the time is locked against later overwrites
        // from chats.
        assertEquals(shanghaiMs(2, 16) to setOf("time"), after.startAt to after.lockedFields)
    }

    @Test
    fun chatLinesOlderThanTwoWeeksArePurged() {
        val thread = store.upsertThread("wechat:老同学", "wechat", "老同学", "")
        store.addLines(thread.id, listOf("them" to "上个月的事"), 30)
        // Backdates all lines to fifteen days before the fresh line is added, so only the first
        // line is old.
        age("UPDATE thread_line SET seen_at = ?", now - 15 * 86_400_000L)
        store.addLines(thread.id, listOf("me" to "明天见"), 30)

        scan()
        assertEquals(listOf("me" to "明天见"), store.recentLines(thread.id, 10))
    }

    @Test
    fun pendingVoiceNoteIsTranscribed() {
        signIn()
        // Sixty-four zero bytes serve as the recording.
        val wav = File(app.cacheDir, "v.wav").apply { writeBytes(ByteArray(64)) }
        val note = store.addVoiceNote(now, 2_000L, wav.path)

        scan()
        val done = store.voiceNote(note.id)!!
        // The expected transcript names the two-second duration given to addVoiceNote, and the
        // audio file is deleted once transcribed.
        assertEquals(VoiceStatus.DONE to "（一段 2 秒的录音）", done.status to done.transcript)
        assertFalse(wav.exists())
    }
}
