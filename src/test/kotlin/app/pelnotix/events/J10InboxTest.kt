/*
 * Seeds three inbox items: a low-confidence one with a time, a conflicting one with a time, and
 * one with no date. It also seeds library screenshots, one failed and three skipped. On the inbox
 * screen the test then accepts, declines and dates the items, retries the failed shot, forces
 * recognition of one skipped shot and removes the rest. The steps depend on each other: the
 * removal count of 2 only holds after the forced shot has left SKIPPED.
 */
package app.pelnotix.events

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import android.content.ContentUris
import app.pelnotix.AppHarness
import app.pelnotix.core.Pipeline
import app.pelnotix.core.merge.ResultMerger
import app.pelnotix.core.merge.TimeParse
import app.pelnotix.core.model.EventAction
import app.pelnotix.core.model.InboxReason
import app.pelnotix.core.model.Op
import app.pelnotix.core.model.ScreenshotSource
import app.pelnotix.core.model.ScreenshotStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** J10: the inbox — accept, dismiss, give a time, retry a waiting shot, force a skipped one, remove the rest. */
@Config(qualifiers = PHONE)
class J10InboxTest : AppHarness() {
    private val store get() = app.core.store
    private val hour = 3_600_000L

    /** A library shot backed by a blank image in the media library, in [status]. */
    private fun shot(name: String, takenAt: Long, status: ScreenshotStatus, reason: String? = null): String {
        // dateAdded is in seconds and set one day before takenAt.
        val uri = media.add(png(app.cacheDir, "$name.png"), dateAdded = (takenAt - 86_400_000L) / 1000)
        // The asset key is "ms:" plus the media id; !! fails the test if registration returns
        // null.
        val id = app.core.pipeline.register("ms:${ContentUris.parseId(uri)}", ScreenshotSource.LIBRARY, takenAt)!!.id
        // The status, and the failure reason if any, is written straight to the store.
        store.setStatus(id, status, reason)
        return id
    }

    /**
     * The start is written as an ISO time in Shanghai; with no start, "date" is listed as missing.
     */
    private fun inbox(reason: InboxReason, title: String, start: Long?, note: String) = store.addInbox(
        null, "s1", reason, EventAction(Op.CREATE, title = title, start = start?.let { TimeParse.iso(it, ZONE) },
            confidence = 0.6, missing = if (start == null) listOf("date") else emptyList()), note, Pipeline.INBOX_TTL)

    /**
     * singleOrNull gives null when no upcoming event, or more than one, has the title.
     */
    private fun event(title: String) = store.upcomingEventsOnce().singleOrNull { it.title == title }

    @Test
    fun inboxActions() {
        grantAll()
        signIn()
        val now = System.currentTimeMillis()
        inbox(InboxReason.LOW_CONFIDENCE, "周六爬山", at(4, 9), "不太确定定了没")
        val dinner = inbox(InboxReason.CONFLICT, "周日聚餐", at(5, 18), "和你改过的时间不一样")
        inbox(InboxReason.MISSING, "找房东交钥匙", null, "没说哪天")
        val waiting = shot("w", now - hour, ScreenshotStatus.FAILED, "server_500")
        val skipped = listOf(shot("s1", now - 4 * hour, ScreenshotStatus.SKIPPED), shot("s2", now - 3 * hour, ScreenshotStatus.SKIPPED),
            shot("s3", now - 2 * hour, ScreenshotStatus.SKIPPED))

        launch()
        tap("发现", substring = false)
        tap("件事等你决定")
        waitForText("收纳袋")

        tap("放进日历")
        waitFor { event("周六爬山") != null }
        // Accepting keeps the item's proposed time, 09:00 four days ahead.
        assertEquals(at(4, 9), event("周六爬山")!!.startAt)

        tap("不用")
        // Declining rejects the fingerprint of the item's time and title, and creates no event
        // (checked below).
        waitFor { store.isRejected(ResultMerger.fingerprint(null, at(5, 18), ZONE, "周日聚餐")) }
        assertTrue(store.openInbox().none { it.id == dinner })
        assertEquals(null, event("周日聚餐"))

        tap("写上时间")
        // Accepts the picker's suggested time, which the assertion below expects to be 15:00
        // tomorrow.
        tap("就这个时间")
        waitFor { event("找房东交钥匙") != null }
        assertEquals(at(1, 15), event("找房东交钥匙")!!.startAt)
        // All three items have left the open inbox.
        assertTrue(store.openInbox().isEmpty())

        tap("现在再试")
        // The retry runs the failed shot through the pipeline, so the wait is longer.
        waitFor(30_000) { store.screenshot(waiting)!!.status == ScreenshotStatus.DONE }

        // The test expects the first of these buttons to belong to skipped[0], the oldest skipped
        // shot.
        compose.onAllNodesWithText("这张有日程")[0].performScrollTo().performClick()
        // The forced run is recognised by its trace summary.
        waitFor(30_000) { store.trace(skipped[0]).any { "强制识别" in it.summary } }
        assertEquals(ScreenshotStatus.DONE, store.screenshot(skipped[0])!!.status)

        tap("全部移除")
        // Two remain: skipped[0] is DONE by now.
        waitForText("确定移除 2 张", substring = true)
        tap("确定移除 2 张")
        // Each removed shot's id has deletedAt set when read through store.entry.
        waitFor { skipped.drop(1).all { store.entry(it)!!.deletedAt != null } }
        assertTrue(store.screenshots(ScreenshotStatus.SKIPPED).isEmpty())
    }
}
