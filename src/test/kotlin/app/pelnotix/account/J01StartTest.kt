package app.pelnotix.account

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.pelnotix.AppHarness
import org.junit.Test

/**
 * Launches signed out and not onboarded, signs in, taps the onboarding start button, then checks
 * that the shell's input bar and timeline show and the login button is gone.
 */
class J01StartTest : AppHarness() {
    @Test
    fun startsAtLoginThenOnboardingThenShell() {
        launch(signedIn = false, onboarded = false)
        compose.onNodeWithText("登录").assertExists()
        signIn()
        waitForText("零碎的事，交给秘书")
        compose.onNodeWithText("开始用").performClick()
        waitForText("记一笔…")
        compose.onNodeWithText("时间线").assertExists()
        compose.onNodeWithText("登录").assertDoesNotExist()
    }
}
