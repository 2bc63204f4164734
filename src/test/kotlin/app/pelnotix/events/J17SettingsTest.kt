/*
 * Checks the settings screen. Today's usage counter shows two used of thirty and 28 left. Turning
 * off "记好后告诉我" stops notifications for new events. Back-filling the last seven days marks a blank
 * three-day-old image SKIPPED. The privacy page and system-permissions link are checked, and
 * wiping local data clears events, skipped screenshots and today's usage.
 */
package app.pelnotix.events

import android.app.NotificationManager
import android.content.ContentUris
import android.provider.Settings
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.pelnotix.AppHarness
import app.pelnotix.core.model.ScreenshotStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J17: settings — today's usage, a toggle the app obeys, back-fill, links, wiping local data. */
@Config(qualifiers = PHONE)
class J17SettingsTest : AppHarness() {
    private val store get() = app.core.store

    @Test
    fun settings() {
        grantAll()
        signIn()
        // Two uses are counted under today's Shanghai date, giving 2 used and 30 − 2 = 28 left.
        repeat(2) { store.incrementUsage(day(System.currentTimeMillis())) }
        // This first event posts the one notification counted below.
        addEvent(planned("交水费", at(1, 9)))
        // dateAdded is in seconds, three days back, so it falls inside the seven-day back-fill.
        val old = media.add(png(app.cacheDir, "old.png"), dateAdded = System.currentTimeMillis() / 1000 - 3 * 86_400)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        launch()
        compose.onNodeWithContentDescription("设置").performClick()
        waitForText("今天用了 2 张，每天 30 张")
        compose.onNodeWithText("还能看 28 张").assertExists()

        // The toggle starts on; one click turns the flag off.
        compose.onNodeWithContentDescription("记好后告诉我").performScrollTo().performClick()
        assertFalse(app.host.flag("notify_added"))
        addEvent(planned("还书", at(2, 9)))
        // Still one notification: the second event posted none with the flag off.
        assertEquals(1, notifications.allNotifications.size)

        tap("整理最近 7 天的截图")
        waitFor(30_000) { store.screenshotByAsset("ms:${ContentUris.parseId(old)}")?.status == ScreenshotStatus.SKIPPED }

        tap("我的截图会被怎么处理")
        waitForText("你的截图会被怎么处理")
        // The exact "设置" match returns from the privacy page to settings.
        tap("设置", substring = false)
        tap("系统权限")
        // Only the started intent's action is checked; Robolectric records it without showing the
        // system screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        tap("清空这台手机上的缓存")
        tap("确定清空")
        waitFor { store.upcomingEventsOnce().isEmpty() }
        assertTrue(store.screenshots(ScreenshotStatus.SKIPPED).isEmpty())
        // The wipe also resets today's usage count to 0.
        assertEquals(0, store.usage(day(System.currentTimeMillis())))
    }
}
