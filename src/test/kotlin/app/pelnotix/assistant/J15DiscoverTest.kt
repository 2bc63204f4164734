/*
 * Seeds the store directly with one future event, one past event, one screenshot still in flight
 * and one inbox item. It then checks the discover tab. Only upcoming events show by default, and
 * past ones show on demand, with counts in the toggle labels. Links lead on to the inbox and to
 * the waiting screenshot.
 */
package app.pelnotix.assistant

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.pelnotix.AppHarness
import app.pelnotix.core.model.Category
import app.pelnotix.core.model.EventAction
import app.pelnotix.core.model.EventStatus
import app.pelnotix.core.model.InboxReason
import app.pelnotix.core.model.Op
import app.pelnotix.core.model.ScreenshotSource
import app.pelnotix.core.model.TinyEvent
import app.pelnotix.core.store.newId
import org.junit.Test

class J15DiscoverTest : AppHarness() {
    private val hour = 3_600_000L
    /**
     * 24 × 3,600,000 = 86,400,000 ms.
     */
    private val day = 24 * hour

    /**
     * Only the title, start and creation time vary; each event is a one-hour meeting in Shanghai
     * time with confidence 0.9 and active status.
     */
    private fun event(title: String, start: Long, createdAt: Long) = TinyEvent(newId(), null, null, null, title,
        Category.MEETING, start, start + hour, false, "Asia/Shanghai", "三楼", emptyList(), emptyList(), 0.9,
        EventStatus.ACTIVE, emptySet(), null, emptyList(), createdAt, createdAt)

    @Test
    fun upcomingPastOnDemandCountsAndLinks() {
        val store = app.core.store
        val now = System.currentTimeMillis()
        // Starts a day from now and was created three days ago, so it counts as upcoming.
        store.insertEvent(event("评审会", now + day, now - 3 * day))
        // Started four days ago and was created five days ago, so it is hidden until the past is
        // opened.
        store.insertEvent(event("吃火锅", now - 4 * day, now - 5 * day))
        store.addScreenshot("share:waiting", ScreenshotSource.SHARE, now)
        // 7 * day sits in the slot where J10InboxTest passes Pipeline.INBOX_TTL.
        store.addInbox(null, "shot1", InboxReason.MISSING, EventAction(Op.CREATE, title = "交房租"), "没说哪天交", 7 * day)
        launch()
        compose.onNodeWithText("发现").performClick()
        waitForText("评审会")
        compose.onNodeWithText("吃火锅").assertDoesNotExist()
        // The single screenshot added above is the one counted as still on its way.
        compose.onNodeWithText("有 1 张截图还在路上 →").assertExists()

        compose.onNodeWithText("往前翻 · 以前的 1 件").performClick()
        waitForText("吃火锅")
        compose.onNodeWithText("已过去").assertExists()
        // The collapse label repeats the same count of 1 as the expand label.
        compose.onNodeWithText("收起以前的 1 件").performClick()
        // idle() lets the collapse finish before the absence check.
        idle()
        compose.onNodeWithText("吃火锅").assertDoesNotExist()

        compose.onNodeWithText("收纳袋里有 1 件事等你决定").performClick()
        waitForText("没说哪天交")
        // This returns from the inbox item to the discover list, shown by the upcoming event
        // reappearing.
        compose.onNodeWithText("日程本").performClick()
        waitForText("评审会")
        compose.onNodeWithText("有 1 张截图还在路上 →").performClick()
        // The screenshot link leads to the inbox screen.
        waitForText("收纳袋")
    }
}
