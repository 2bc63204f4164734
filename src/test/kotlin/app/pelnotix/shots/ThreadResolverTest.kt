/*
 * Checks ThreadResolver on synthetic WeChat OCR layouts whose positions are fractions of the
 * screen. resolve takes the thread name from a centred line in the top band and strips a group
 * member count. It ignores clock, back-arrow and battery lines and rejects over-long text.
 * messages sorts bubbles into me or them by side and joins the lines of one bubble.
 */
package app.pelnotix.shots

import app.pelnotix.core.analysis.ChatMessage
import app.pelnotix.core.analysis.ResolvedThread
import app.pelnotix.core.analysis.ThreadResolver
import app.pelnotix.core.ocr.ChatApp
import app.pelnotix.core.ocr.OcrLine
import app.pelnotix.core.ocr.OcrResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ThreadResolverTest {
    /**
     * x, y and width are fractions of the screen; every line is 0.03 high.
     */
    private fun line(text: String, x: Double, y: Double, w: Double = 0.2) = OcrLine(text, x, y, w, 0.03)
    private fun ocr(vararg lines: OcrLine) = OcrResult(lines.toList(), ChatApp.WECHAT)

    @Test
    fun centredTitleBarNamesTheThreadWithoutGroupCount() {
        // The clock and back arrow sit at the left edge; only the centred line names the thread,
        // and its count in brackets is dropped from both key and name.
        val r = ThreadResolver.resolve(ocr(line("10:32", 0.02, 0.01, 0.1), line("<", 0.02, 0.05, 0.03),
            line("项目组（12）", 0.4, 0.05), line("明天开会", 0.05, 0.3)))
        assertEquals(ResolvedThread("wechat:项目组", ChatApp.WECHAT, "项目组"), r)
    }

    @Test
    fun noTitleWhenTheTopBandHoldsOnlyNoise() {
        assertNull(ThreadResolver.resolve(ocr(line("10:32", 0.4, 0.01), line("98%", 0.45, 0.05, 0.1), line("明天开会", 0.05, 0.3))))
        // A centred top line longer than thirty characters is no title.
        assertNull(ThreadResolver.resolve(ocr(line("这是一个名字特别特别长的群聊标题一直写到超过了三十个字为止还没完", 0.4, 0.05))))
    }

    @Test
    fun bubblesAreSplitBySideAndJoinedAcrossLines() {
        val messages = ThreadResolver.messages(ocr(
            line("老同学", 0.4, 0.05),
            line("21:30", 0.45, 0.18, 0.1),
            line("明天晚上七点", 0.05, 0.22, 0.5),
            line("一起吃火锅", 0.05, 0.25, 0.4),
            line("好的", 0.8, 0.32, 0.12),
            line("发送", 0.85, 0.95, 0.1),
        ))
        assertEquals(listOf(ChatMessage("them", "明天晚上七点一起吃火锅"), ChatMessage("me", "好的")), messages)
    }
}
