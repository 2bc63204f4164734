/*
 * Shares a drawn chat screenshot to ShareActivity and follows it to the end. The text
 * "明天晚上七点一起吃火锅" must become an event tomorrow at 19:00 Shanghai time. The same result has to show
 * in the on-screen receipt, the stored screenshot and event, the system calendar row and the
 * posted notification.
 */
package app.pelnotix.shots

import android.app.NotificationManager
import android.content.Intent
import android.provider.CalendarContract.Events
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import app.pelnotix.AppHarness
import app.pelnotix.android.ShareActivity
import app.pelnotix.core.model.ScreenshotStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class J04ShareScreenshotTest : AppHarness() {
    @Test
    fun sharedChatBecomesEventWithReceipt() {
        // Calendar access and a signed-in session are both set up before the share.
        grantAll()
        signIn()
        val png = chatPng(File(app.cacheDir, "chat.png"), "老同学", "明天晚上七点一起吃火锅")
        val share = Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, media.add(png))
            .setClassName(app, ShareActivity::class.java.name)
        // The share intent carries a media URI for the PNG, as a gallery share would.
        ActivityScenario.launch<ShareActivity>(share)

        val day = receiptDay(1, 19)
        // Allows 60 s for reading the image and the extraction before the receipt appears.
        waitForText("已记下", timeoutMs = 60_000)
        compose.onNodeWithText(day, substring = true).assertExists()

        val shot = app.core.store.recentScreenshotsOnce().single()
        assertEquals(ScreenshotStatus.DONE, shot.status)
        val event = app.core.store.eventsForScreenshot(shot.id).single()
        // Tomorrow at 19:00 in Shanghai, in epoch ms, matches "明天晚上七点".
        val at = shanghaiMs(1, 19)
        assertEquals(at, event.startAt)
        assertTrue(event.title, "火锅" in event.title)

        // The event must also be in the calendar provider, with the same id, title and start.
        app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events._ID, Events.TITLE, Events.DTSTART), null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(event.calendarId, it.getString(0))
            assertEquals(event.title, it.getString(1))
            assertEquals(at, it.getLong(2))
        }
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification text starts with the same day label as the receipt.
        assertTrue(posted.extras.getString("android.text")!!.startsWith("已记下：$day"))
    }
}
