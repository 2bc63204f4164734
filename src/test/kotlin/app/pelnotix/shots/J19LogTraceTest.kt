/*
 * Ingests a shared chat screenshot and then walks the processing log in settings. A row shows the
 * result and the thread that was found, and its diagnosis page shows each step. The test copies
 * the diagnosis to the clipboard, checks its header and steps, and opens the full-size image from
 * the sticker.
 */
package app.pelnotix.shots

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.pelnotix.AppHarness
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File

class J19LogTraceTest : AppHarness() {
    /** The screenshot sticker: the only clickable thing on these screens without text. */
    private val sticker = hasClickAction() and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config }

    @Test
    fun logShowsVerdictTraceIsCopiedImageIsViewed() {
        grantAll()
        signIn()
        val png = chatPng(File(app.cacheDir, "chat.png"), "老同学", "明天晚上七点一起吃火锅")
        // The shot is ingested before launch, so the log already has a row to show.
        runBlocking { app.core.ingestShared("share:j19", png.path) }
        launch()

        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("处理记录").performScrollTo().performClick()
        // "已处理" marks the row as done, and its thread label names the chat title.
        waitForText("已处理")
        compose.onNodeWithText("对话：老同学").assertExists()
        compose.onNodeWithText("看诊断：每一步怎么判断的 ›").performClick()

        // The trace step shows the title bar text being matched to the thread key wechat:老同学.
        waitForText("顶部标题「老同学」→ 对话 wechat:老同学")
        compose.onNodeWithText("复制诊断信息").performScrollTo().performClick()
        // Reads the text that the copy button placed on the clipboard.
        val copied = app.host.clipboardText()
        assertTrue(copied, copied.startsWith("PelnoTix 诊断 · 截图 "))
        assertTrue(copied, "认对话：顶部标题「老同学」" in copied && "写进日历" in copied)

        compose.onNode(sticker).performScrollTo().performClick()
        // A tap on the sticker opens the full-size image, found by its content description.
        compose.onNodeWithContentDescription("截图大图", substring = true).assertExists()
    }
}
