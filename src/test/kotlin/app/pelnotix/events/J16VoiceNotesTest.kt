/*
 * Seeds a two-second recording that has already failed, feeds Robolectric's microphone three
 * seconds of silence, records and transcribes a new note, retries the failed one, renames the new
 * note and deletes it. The audio source is set on ShadowAudioRecord, so it is cleared after each
 * test.
 */
package app.pelnotix.events

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import app.pelnotix.AppHarness
import app.pelnotix.core.model.VoiceStatus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** J16: record a note and get it transcribed, retry a failed one, rename it, delete it. */
@Config(qualifiers = PHONE)
class J16VoiceNotesTest : AppHarness() {
    private val store get() = app.core.store

    @After fun mic() = ShadowAudioRecord.clearSource()

    @Test
    fun recordRetryRenameDelete() {
        grantAll()
        val voiceDir = app.core.voiceDir
        // The stored duration, 2,000 ms, matches the length of the WAV written for it.
        val failed = store.addVoiceNote(System.currentTimeMillis() - 3_600_000L, 2_000, wav(voiceDir, "old.wav", 2_000).path).id
        store.setVoiceStatus(failed, VoiceStatus.FAILED, "server_500")
        // The WAV helper uses 32 bytes per millisecond, so 3 × 32,000 bytes is three seconds of
        // audio.
        val mic = Mic(3 * 32_000).also { ShadowAudioRecord.setSource(it) }

        launch()
        // The exact "◉" opens the voice notes screen, where the seeded note shows as not
        // transcribed.
        tap("◉", substring = false)
        waitForText("没整理成")
        tap("开始录音")
        // Recording is stopped only after the mic has handed out all its bytes, so the note is a
        // full three seconds.
        waitFor { mic.done }
        tap("停下，整理成文字")
        // The new note is listed by its length.
        waitForText("录音 3 秒")

        tap("再试一次")
        waitForText("录音 2 秒")
        // The retried note is DONE in the store.
        assertEquals(VoiceStatus.DONE, store.voiceNote(failed)!!.status)

        settled()
        tap("录音 3 秒")
        waitForText("看原文", substring = true)
        tap("录音 3 秒")
        compose.onNode(hasSetTextAction()).performTextReplacement("给老王打电话")
        tap("一段 3 秒的录音")
        // The new note is the DONE note that is not the retried one.
        val id = store.voiceNotes(VoiceStatus.DONE).single { it.id != failed }.id
        waitFor { store.voiceNote(id)!!.title == "给老王打电话" }

        tap("删除这条记录")
        // Only the retried note is left in the UI's list.
        waitFor { app.ui.voiceNotes.value.map { it.id } == listOf(failed) }
        compose.onNodeWithText("给老王打电话").assertDoesNotExist()
        assertTrue("recordings are removed once transcribed", voiceDir.list()!!.isEmpty())
    }
}
