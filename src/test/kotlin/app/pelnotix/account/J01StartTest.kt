package app.pelnotix.account

import androidx.compose.ui.test.onNodeWithText
import app.pelnotix.AppHarness
import app.pelnotix.ui.TinyUi
import org.junit.Assert.assertTrue
import org.junit.Test

class J01StartTest : AppHarness() {
    @Test
    fun startsAtLoginThenShell() {
        launch(signedIn = false, onboarded = false)
        assertTrue(app.ui is TinyUi)
        compose.onNodeWithText("登录").assertExists()
    }
}
