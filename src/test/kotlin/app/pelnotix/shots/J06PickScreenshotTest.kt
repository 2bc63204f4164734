/*
 * Picks a screenshot through the in-app picker, without media permission, and checks that
 * "后天下午三点开会" becomes one upcoming event two days ahead at 15:00 Shanghai time. It also checks that
 * the receipt shows the same day label.
 */
package app.pelnotix.shots

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.pelnotix.AppHarness
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

class J06PickScreenshotTest : AppHarness() {
    @Test
    fun pickedScreenshotIsReadAndNoted() {
        // The photo picker needs no media permission.
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val scenario = launch()
        compose.onNodeWithText("发现").performClick()
        compose.onNodeWithText("▣").performClick()
        // idle() lets the tap launch the picker before the result is sent.
        idle()

        val png = chatPng(File(app.cacheDir, "pick.png"), "项目组", "后天下午三点开会")
        scenario.onActivity {
            // Takes the picker launch that Robolectric recorded and answers it with the PNG's URI
            // as the result.
            val picker = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(media.add(png)))
        }
        waitForText("已记下", timeoutMs = 60_000)
        compose.onNodeWithText(receiptDay(2, 15), substring = true).assertExists()
        // The only upcoming event starts two days from today at 15:00.
        assertEquals(shanghaiMs(2, 15), app.core.store.upcomingEventsOnce().single().startAt)
    }
}
