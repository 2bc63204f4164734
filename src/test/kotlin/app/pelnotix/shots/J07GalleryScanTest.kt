/*
 * Adds two chat screenshots to media, one from a minute ago and one from three days ago, with the
 * install time set a day ago. On launch only the new shot is read. The old one is read only when
 * the 7-day tidy-up is started from settings, and its relative date counts from the day it was
 * taken.
 */
package app.pelnotix.shots

import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.pelnotix.AppHarness
import app.pelnotix.core.model.ScreenshotStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class J07GalleryScanTest : AppHarness() {
    /**
     * Looks up the stored screenshot by its media asset id, or null if none was made.
     */
    private fun shot(asset: String) = app.core.store.screenshotByAsset(asset)

    @Test
    fun newShotsReadOnResumeOlderOnesByBackfill() {
        grantAll()
        val now = System.currentTimeMillis()
        // The install time is set a day back, so the 3-day-old shot is older than the install and
        // the 1-minute-old one is not.
        app.getSharedPreferences("pelnotix", Context.MODE_PRIVATE).edit().putLong("installed_at", now - 86_400_000L).commit()
        media.add(chatPng(File(app.cacheDir, "new.png"), "老同学", "明天晚上七点一起吃火锅"), dateAdded = now / 1000 - 60)
        media.add(chatPng(File(app.cacheDir, "old.png"), "项目组", "明天上午十点面试"), dateAdded = now / 1000 - 3 * 86_400)

        launch()
        waitFor(60_000) { shot("ms:1")?.status == ScreenshotStatus.DONE }
        // The first added shot says "明天晚上七点", so tomorrow at 19:00.
        assertEquals(shanghaiMs(1, 19), app.core.store.eventsForScreenshot(shot("ms:1")!!.id).single().startAt)
        // The older shot is not read on resume.
        assertNull(shot("ms:2"))

        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("整理最近 7 天的截图").performScrollTo().performClick()
        waitFor(60_000) { shot("ms:2")?.status == ScreenshotStatus.DONE }
        // "明天上午十点" counts from three days ago, so it lands two days back at 10:00.
        assertEquals(shanghaiMs(-2, 10), app.core.store.eventsForScreenshot(shot("ms:2")!!.id).single().startAt)
    }
}
