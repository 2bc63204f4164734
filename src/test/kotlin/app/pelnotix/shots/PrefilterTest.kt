/*
 * Checks the verdict and reason code of Prefilter.judge, which reason() flattens into strings such
 * as +strong_keyword or -no_text. The cases fix the order of the rules: blank text first, then
 * strong keywords, which pass even a two-character text or a payment screen, then the payment,
 * length and schedule-cue checks.
 */
package app.pelnotix.shots

import app.pelnotix.core.analysis.Prefilter
import org.junit.Assert.assertEquals
import org.junit.Test

class PrefilterTest {
    private fun reason(text: String) = Prefilter.judge(text).let { (if (it.relevant) "+" else "-") + it.reason }

    @Test
    fun emptyAndTinyTextIsSkipped() {
        assertEquals("-no_text", reason(" \n "))
        assertEquals("-too_little_text", reason("好的！"))
    }

    @Test
    fun strongKeywordPassesBeforeLengthAndPaymentRules() {
        assertEquals("+strong_keyword", reason("登机"))
        // A payment phrase does not block a text that also holds a strong keyword.
        assertEquals("+strong_keyword", reason("支付成功\n航班 MU5101 值机已开放"))
    }

    @Test
    fun paymentAndCodeScreensAreSkipped() {
        assertEquals("-payment_or_code", reason("向商家付款\n请出示付款码，明天到期"))
    }

    @Test
    fun chatTimeStampsAreNoCue() {
        // A bare clock time is no cue. In the second case the text is short, so the length rule
        // answers first.
        assertEquals("-no_schedule_cue", reason("21:30\n收到了谢谢你呀"))
        assertEquals("-too_little_text", reason("昨天 21:30\n好的"))
    }

    @Test
    fun anyDateTimeOrPlanCueMakesItRelevant() {
        assertEquals("+has_date", reason("下周三那个方案记得发我"))
        assertEquals("+has_time", reason("我们八点半门口碰头"))
        assertEquals("+plan_word", reason("有空一起吃饭呀朋友"))
    }
}
