/*
 * Runs store search and SearchTokenizer.matchedTerms on Chinese and Latin text. The expected terms
 * show overlapping two-character pieces, for example "吃火" and "火锅" both come from "吃火锅".
 */
package app.pelnotix.assistant

import app.pelnotix.AppHarness
import app.pelnotix.core.store.SearchTokenizer
import org.junit.Assert.assertEquals
import org.junit.Test

/** Store search over SearchTokenizer's index: what a new line finds, and the terms it shares. */
class SearchTokenizerTest : AppHarness() {
    private val store get() = app.core.store

    @Test
    fun aChatLineFindsTheThreadAndItsSharedTerms() {
        store.index("thread", "t1", "周五聚餐 在海底捞吃火锅")
        store.index("event", "e1", "季度评审 三楼会议室")
        val line = "周五晚上还去吃火锅吗"
        // e1 shares no term with the line, so only the thread comes back.
        assertEquals(listOf("thread" to "t1"), store.search(line, 10))
        assertEquals(listOf("周五", "吃火", "火锅"), SearchTokenizer.matchedTerms(line, "周五聚餐 在海底捞吃火锅"))
    }

    @Test
    fun latinWordsIgnoreCaseAndOneCharacterStillSearches() {
        store.index("event", "e2", "Zoom 周会")
        assertEquals(listOf("event" to "e2"), store.search("ZOOM", 10))
        // A single Chinese character still finds the event.
        assertEquals(listOf("event" to "e2"), store.search("会", 10))
        // A lone Latin letter with a full-width question mark finds nothing.
        assertEquals(emptyList<Pair<String, String>>(), store.search("a ？", 10))
    }
}
