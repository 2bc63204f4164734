package app.pelnotix.events

import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.test.platform.app.InstrumentationRegistry
import app.pelnotix.AppHarness
import app.pelnotix.ui.Screen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J8: tapping the "已记下" notification opens the event's detail, on a fresh start and on a running app. */
class J08NotificationOpensEventTest : AppHarness() {
    /** Posts the notification through the pipeline and returns the event id and the intent it carries. */
    private fun notified(title: String): Pair<String, Intent> {
        grantAll()
        val id = addEvent(planned(title, at(2, 10), "社区医院"))
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        return id to shadowOf(n.contentIntent).savedIntent
    }

    @Test
    fun coldStart() {
        signIn()
        val (id, intent) = notified("牙医复诊")
        launch(intent = intent)
        waitForText("社区医院")
        compose.onNodeWithText("牙医复诊").assertExists()
        compose.onNodeWithText("划掉这件事").assertExists()
        assertEquals(Screen.Detail(id), app.nav.current)
    }

    @Test
    fun runningApp() {
        val scenario = launch()
        val (id, intent) = notified("取快递")
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        waitForText("划掉这件事")
        compose.onNodeWithText("取快递").assertExists()
        assertEquals(listOf(Screen.Home, Screen.Detail(id)), app.nav.stack.toList())
    }
}
