package app.pelnotix.account

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.pelnotix.AppHarness
import app.pelnotix.android.MainActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Goes through onboarding's three permission rows (photos, calendar, notifications), allowing each
 * through a simulated system dialog, then checks that access was granted and that the onboarded
 * flag is set only after the start button is pressed.
 */
class J03OnboardingTest : AppHarness() {
    /** The system's permission dialog: the user allows what [activity] asked for, and the answer comes back as the system sends it. */
    private fun allow(activity: MainActivity) {
        // Robolectric records the last permission request the activity made, with its permissions
        // and request code.
        val asked = shadowOf(activity).lastRequestedPermission
        // The harness grants the permissions first, so later checks of granted access see the same
        // answer the activity is given.
        grant(*asked.requestedPermissions)
        // Builds the result the way the platform does, with one PERMISSION_GRANTED per requested
        // permission, in the same order.
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        // Sends the result under the permission-request id and the recorded request code, so it
        // reaches the activity's permission callback.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer)
    }

    @Test
    fun allowsPhotosCalendarNotificationsThenStarts() {
        lateinit var activity: MainActivity
        // The activity is needed to read its permission requests and send their results back.
        launch(onboarded = false).onActivity { activity = it }
        waitForText("零碎的事，交给秘书")
        listOf("看相册里的新截图", "写进日历", "整理好了告诉你").forEachIndexed { i, row ->
            compose.onNodeWithText(row).performClick()
            idle()
            allow(activity)
            // After row i has been allowed, exactly i + 1 rows must show the allowed mark, so
            // every row has to be granted on its own.
            waitFor { compose.onAllNodesWithText("✓ 已允许").fetchSemanticsNodes().size == i + 1 }
        }
        assertTrue(app.host.photoAccess() == "full" && app.host.calendarAccess())
        // Granting every permission does not finish onboarding; only the start button sets the
        // flag.
        assertFalse(app.host.flag("onboarded"))
        compose.onNodeWithText("开始用").performClick()
        waitForText("记一笔…")
        compose.onAllNodesWithText("✓ 已允许").assertCountEquals(0)
        assertTrue(app.host.flag("onboarded"))
    }
}
