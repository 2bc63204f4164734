/*
 * Checks DateCues' text tests on literal strings: whether a text names a date, whether it names a
 * clock time, and whether it is only a chat timestamp. Each text is passed as the assertion
 * message, so a failure names the string that broke.
 */
package app.pelnotix.shots

import app.pelnotix.core.analysis.DateCues
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DateCuesTest {
    @Test
    fun datesNamedInManyWays() {
        listOf("下下周三见", "星期日吧", "明天", "月底交", "3月5号", "2030年3月5日", "3/5", "十二月三日", "15号").forEach {
            assertTrue(it, DateCues.hasDate(it))
        }
    }

    @Test
    fun numbersThatAreNoDate() {
        // A number with 号 after it, a word holding 周, and a slash followed by three digits must
        // not count as dates.
        listOf("房间112号", "周报写完了", "3/456").forEach { assertFalse(it, DateCues.hasDate(it)) }
    }

    @Test
    fun timesSpokenOrWritten() {
        listOf("14:30", "08：05", "下午三点", "八点半", "3点一刻", "晚上").forEach { assertTrue(it, DateCues.hasTime(it)) }
        // Four digits without a separator, hour 25, and three minute digits are rejected.
        listOf("1430", "25:00", "12:345").forEach { assertFalse(it, DateCues.hasTime(it)) }
    }

    @Test
    fun bareChatStampsAreTold() {
        listOf("21:30", "昨天 21:30", "周二 下午 3:05", "Yesterday 9:41 PM", "3月5日 08:00").forEach {
            assertTrue(it, DateCues.isBareClock(it))
        }
        // A stamp counts as bare only when nothing else is written beside it.
        listOf("21:30 见", "明天 21:30").forEach { assertFalse(it, DateCues.isBareClock(it)) }
    }
}
