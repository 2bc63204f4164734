package app.pelnotix.account

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.pelnotix.AppHarness
import app.pelnotix.SEED
import app.pelnotix.core.account.AccountClient
import app.pelnotix.core.account.LANDING_URL
import app.pelnotix.core.account.codeFromText
import app.pelnotix.core.model.EntryKind
import app.pelnotix.core.model.EntrySource
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Tests the profile screens: renaming, renewing the recovery phrase, inviting someone and
 * resetting their code, and signing back in with the phrase after logout. openProfile brings the
 * app to the profile page, signing in on the login screen first when launched signed out. Results
 * are checked on screen, on the clipboard, through the started share chooser, and with a separate
 * AccountClient talking to the same stub server.
 */
class J18ProfileTest : AppHarness() {
    /**
     * Launches in the given sign-in state; when signed out it signs in through the screen and
     * waits for the shell, then opens settings and then the profile.
     */
    private fun openProfile(signedIn: Boolean = true) {
        launch(signedIn)
        if (!signedIn) {
            signInOnScreen(SEED)
            waitForText("记一笔…")
        }
        compose.onNodeWithContentDescription("设置").performClick()
        waitForText("个人中心 ›")
        compose.onNodeWithText("个人中心 ›").performClick()
        waitForText("改名字")
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Waits for the account state rather than a screen, since the screen that follows sign-in
     * differs between launches.
     */
    private fun signInOnScreen(code: String) {
        compose.onNode(hasSetTextAction()).performTextInput(code)
        click("登录")
        waitFor { app.ui.accountState.value.loggedIn }
    }

    @Test
    fun renamesAndRenewsRecoveryPhrase() {
        openProfile()
        click("改名字")
        compose.onNode(hasSetTextAction()).performTextReplacement("阿梅")
        click("存好")
        waitForText("改名字")
        compose.onNodeWithText("阿梅").assertExists()
        click("恢复短语 ›")
        waitForText("换一个新的")
        // The phrase is read before renewal, so a new phrase can be told apart from the old one.
        val old = app.ui.accountState.value.phrase
        click("换一个新的")
        // Renewal must put a different non-null phrase in the state before the page shows it.
        waitFor { app.ui.accountState.value.phrase.let { it != null && it != old } }
        waitForText(app.ui.accountState.value.phrase!!)
    }

    @Test
    fun invitesSomeoneThenResetsTheirCode() {
        openProfile()
        click("邀请朋友 ›")
        waitForText("还没邀请过人")
        click("生成邀请码")
        // Tapping generate with an empty name shows the empty-name error instead of making a code.
        waitForText("名字不能为空")
        compose.onNode(hasSetTextAction()).performTextInput("小明")
        click("生成邀请码")
        waitForText("给 小明 的邀请码")
        click("复制")
        // Copy puts the whole invite message on the clipboard, and the code is read back out of
        // it.
        val message = app.host.clipboardText()
        val code = codeFromText(message)!!
        assertTrue(message.contains("$LANDING_URL/?c=$code"))
        compose.onNodeWithText(code).assertExists()
        click("分享")
        // Share starts a chooser; its wrapped intent must carry the same message text as the copy.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(message, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))

        click("邀请")
        waitForText("还没用")
        // The reset button can sit below the visible area, so it is scrolled to first.
        compose.onNodeWithText("重置").performScrollTo().performClick()
        waitForText("给 小明 的邀请码")
        click("复制")
        val fresh = codeFromText(app.host.clipboardText())!!
        assertNotEquals(code, fresh)
        compose.onNodeWithText(fresh).assertExists()
        // Only the new code is tried, and it signs in as the invitee named 小明.
        val invitee = runBlocking { AccountClient(server.url, HttpClient(OkHttp)).login(fresh).second }
        assertEquals("小明", invitee.name)
    }

    @Test
    fun codeSignInKeepsPhraseThatSignsBackInAfterLogout() {
        // An entry is stored before sign-in so the test can see that logout empties the store.
        app.core.store.addEntry(EntryKind.TEXT, EntrySource.TYPED, "周五交房租")
        openProfile(signedIn = false)
        click("恢复短语 ›")
        // After a code sign-in the phrase is made on the phone in the background, so the test
        // waits for it.
        waitFor { app.ui.accountState.value.phrase != null }
        val phrase = app.ui.accountState.value.phrase!!
        waitForText(phrase)
        click("个人中心")
        settled()
        compose.onNodeWithText("退出登录").performScrollTo().performClick()
        waitForText("登录")
        assertEquals(null, app.core.account.token())
        // Logout also clears the stored entries, which can take a moment.
        waitFor { app.core.store.entries().isEmpty() }
        signInOnScreen(phrase)
        assertEquals("owner", app.ui.accountState.value.member?.name)
    }
}
