package app.pelnotix.account

import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import app.pelnotix.AppHarness
import app.pelnotix.SEED
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Walks the login screen's sign-in paths: empty and wrong codes show errors before a padded code
 * signs in, a paste fills the field from the clipboard, and a session the restarted server no
 * longer knows is dropped when the app comes back. Every sign-in runs against the harness's stub
 * server, and results are read from app.ui.accountState and app.core.account.
 */
class J02SignInTest : AppHarness() {
    /**
     * onNode needs exactly one match, so this only works while the login field is the sole text
     * input.
     */
    private val field get() = compose.onNode(hasSetTextAction())

    @Test
    fun emptyAndWrongCodesShowErrorsThenCodeSignsIn() {
        launch(signedIn = false, onboarded = false)
        // Tapping with an empty field shows the prompt to enter a code, and no request is made.
        compose.onNodeWithText("登录").performClick()
        waitForText("请输入邀请码")
        field.performTextInput("WRNG2345")
        compose.onNodeWithText("登录").performClick()
        waitForText("邀请码不对")
        // The padded code still signs in, so the screen or Account trims it.
        field.performTextReplacement(" $SEED ")
        compose.onNodeWithText("登录").performClick()
        waitForText("零碎的事，交给秘书")
        assertEquals("owner", app.ui.accountState.value.member?.name)
        // The gate drops the login screen at once; the sign-in still sets up the phrase on the phone.
        waitFor { app.ui.accountState.value.phrase != null }
    }

    @Test
    fun sessionTheServerRefusesSignsOutOnReturn() {
        val scenario = launch()
        settled()
        stopServer()
        startServer() // the restarted server keeps no sessions
        // Dropping to STARTED and resuming again plays the app coming back to the foreground; the
        // test expects this return to send the now unknown session to the server, which rejects
        // it.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        waitForText("登录")
        assertNull(app.core.account.token())
    }

    @Test
    fun pastesCodeFromClipboard() {
        launch(signedIn = false, onboarded = false)
        compose.onNodeWithText("从剪贴板粘贴").performClick()
        waitForText("剪贴板里没有邀请码")
        // Clipboard text with a labelled code, read the same way codeFromText reads it.
        app.host.copyText("阿梅 邀请你：\n邀请码：$SEED")
        compose.onNodeWithText("从剪贴板粘贴").performClick()
        // Lets the paste reach the field before its text is checked.
        idle()
        field.assertTextEquals(SEED)
        compose.onNodeWithText("登录").performClick()
        waitForText("零碎的事，交给秘书")
    }
}
