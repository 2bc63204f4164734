/*
 * Builds a shared screenshot with a thumbnail and analysis text, creates the event "看话剧" from it
 * through the pipeline, and opens its detail via MainActivity's EXTRA_EVENT extra. One test edits
 * title, place and date, checks the locked fields and the calendar-provider row, then reverts the
 * time. The other opens the full-size image, closes it, and crosses the event out. Crossing out
 * rejects its fingerprint, marks the calendar row deleted and returns to Home.
 */
package app.pelnotix.events

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.pelnotix.AppHarness
import app.pelnotix.android.MainActivity
import app.pelnotix.core.android.AndroidImagePrep
import app.pelnotix.core.merge.ResultMerger
import app.pelnotix.core.model.EventStatus
import app.pelnotix.core.model.ScreenshotSource
import app.pelnotix.ui.Screen
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** J9: on an event's detail the user edits title, place and time, views the shot, reverts and crosses it out. */
@Config(qualifiers = PHONE)
class J09EventDetailTest : AppHarness() {
    /**
     * 19:00 Shanghai time, three days from today.
     */
    private val start = at(3, 19)
    private val store get() = app.core.store
    /**
     * Set only by open(), so each test calls open() first.
     */
    private lateinit var id: String

    private fun open() {
        grantAll()
        signIn()
        // !! fails the test if registering the share returns null.
        val shot = app.core.pipeline.register("share:j9", ScreenshotSource.SHARE, System.currentTimeMillis())!!
        // The thumbnail is made from the blank white PNG and stored under the screenshot's id.
        val thumb = runBlocking { AndroidImagePrep(app.core.thumbDir).thumbnail(png(app.cacheDir, "j9.png").path, shot.id) }
        // The analysis text matches the evidence given to the event below.
        store.setAnalysis(shot.id, "周六晚上七点看话剧", null, thumb)
        id = addEvent(planned("看话剧", start, "大剧院", listOf("周六晚上七点看话剧")), shot.id)
        launch(intent = Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_EVENT, id))
        waitForText("大剧院")
        settled()
    }

    /**
     * Enters edit mode, replaces the text of the field that currently shows old, and confirms with
     * "完成".
     */
    private fun retype(old: String, new: String) {
        tap("修改")
        compose.onNode(hasSetTextAction() and hasText(old)).performTextReplacement(new)
        tap("完成")
    }

    @Test
    fun editThenRevert() {
        open()
        retype("看话剧", "看音乐剧")
        waitFor { store.event(id)!!.title == "看音乐剧" }
        settled()
        retype("大剧院", "音乐厅")
        waitFor { store.event(id)!!.location == "音乐厅" }
        settled()

        tap("修改")
        compose.onNodeWithContentDescription("改时间").performClick()
        val d = Instant.ofEpochMilli(start).atZone(ZoneId.of(ZONE)).toLocalDate()
        // Stepping back a day unless it is the 1st, otherwise forward, keeps moved in the same
        // month as d.
        val moved = if (d.dayOfMonth > 1) d.minusDays(1) else d.plusDays(1)
        // Day cells are found by a "M月D日" content description.
        compose.onNodeWithContentDescription("${moved.monthValue}月${moved.dayOfMonth}日").performClick()
        tap("就这个时间")
        // The start shifts by whole days: moving from the 12th to the 11th subtracts 86,400,000 ms
        // and keeps 19:00.
        val newStart = start + (moved.toEpochDay() - d.toEpochDay()) * 86_400_000L
        waitFor { store.event(id)!!.startAt == newStart }
        settled()

        val ev = store.event(id)!!
        // Each edit locks the field it changed, so all three are locked here.
        assertTrue(ev.lockedFields.containsAll(listOf("title", "location", "time")))
        // The calendar row carries the edited title, place and time, and is not deleted.
        assertEquals(CalRow("看音乐剧", newStart, "音乐厅", 0), calendarRow(ev.calendarId!!))

        // The revert button names the original time, 19:00.
        tap("改回 19:00")
        waitFor { store.event(id)!!.startAt == start }
        // Reverting clears the stored snapshot as well as restoring the start.
        assertNull(store.event(id)!!.snapshot)
        // Uses the calendar id read before the revert; the row's start is restored too.
        assertEquals(start, calendarRow(ev.calendarId!!)!!.start)
    }

    @Test
    fun viewShotThenCrossOut() {
        open()
        compose.onNodeWithContentDescription("看大图").performScrollTo().performClick()
        // The full-size image is matched by part of its description, and the check polls until
        // that node exists.
        waitFor { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("截图大图", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("关闭").performClick()

        val calId = store.event(id)!!.calendarId!!
        tap("划掉这件事")
        // The fingerprint uses the original title, start and zone, with null in the first
        // argument.
        waitFor { store.isRejected(ResultMerger.fingerprint(null, start, ZONE, "看话剧")) }
        assertEquals(EventStatus.REJECTED, store.event(id)!!.status)
        // The provider row is flagged deleted (1) rather than removed, since the query still finds
        // it.
        assertEquals(1, calendarRow(calId)!!.deleted)
        waitFor { app.nav.current == Screen.Home }
    }
}
