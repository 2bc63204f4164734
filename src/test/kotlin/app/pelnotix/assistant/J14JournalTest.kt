/*
 * Exercises the journal tab. A draft is built from today's finished entries, a second wording is
 * requested, and the draft grows once a second entry is done. The user then edits the draft, picks
 * a mood, saves, and browses past days. Yesterday's journal is saved straight through the
 * assistant before any UI step, so the past-days list holds two days.
 */
package app.pelnotix.assistant

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.pelnotix.AppHarness
import app.pelnotix.core.model.EntryStatus
import app.pelnotix.ui.dateKey
import org.junit.Assert.assertEquals
import org.junit.Test

class J14JournalTest : AppHarness() {
    @Test
    fun draftRedraftEditMoodSaveAndPastDays() {
        launch()
        val store = app.core.store
        val now = System.currentTimeMillis()
        val today = dateKey(now)
        // 86_400_000 ms is one day, so this key is yesterday's date in the key format used for
        // today.
        app.core.assistant.saveJournal(dateKey(now - 86_400_000L), "昨天去了公园\n风很大", "good")
        say("买牛奶")
        // The draft is only checked after the note is finished, so it has an entry to draw on.
        waitFor { store.entries(EntryStatus.DONE).size == 1 }

        compose.onNodeWithText("日记").performClick()
        waitForText("记下了：买牛奶。")
        // Each press switches the wording: the draft goes from "记下了：" to "随手记：", and after the
        // second entry the next press gives "记下了：" again.
        compose.onNodeWithText("换一种写法").performClick()
        waitForText("随手记：买牛奶。")
        say("打电话给妈妈")
        waitFor { store.entries(EntryStatus.DONE).size == 2 }
        compose.onNodeWithText("换一种写法").performClick()
        // Two done entries are joined with "；" in this wording.
        waitForText("记下了：买牛奶；打电话给妈妈。")

        compose.onNodeWithText("我来改").performClick()
        // The editable field is found by its current draft text, so this must run after the last
        // redraft.
        compose.onNode(hasSetTextAction() and hasText("记下了", substring = true))
            .performTextReplacement("今天买了牛奶，给妈妈打了电话。")
        // This mood button is stored as "tired", as asserted below.
        compose.onNodeWithText("累").performClick()
        compose.onNodeWithText("存好").performClick()
        waitForText("存好了")
        waitFor { store.journal(today)?.savedAt != null }
        val saved = store.journal(today)!!
        assertEquals("今天买了牛奶，给妈妈打了电话。", saved.text)
        assertEquals("tired", saved.mood)
        // The saved row keeps the last generated draft apart from the user's edited text.
        assertEquals("记下了：买牛奶；打电话给妈妈。", saved.draft)

        compose.onNodeWithText("往日 ›").performClick()
        waitForText("写了 2 天")
        compose.onNodeWithText("今天买了牛奶，给妈妈打了电话。").assertExists()
        // An exact match means the list row shows only the first line of yesterday's two-line
        // text.
        compose.onNodeWithText("昨天去了公园").performClick()
        // The full text, with its line break, appears only once the day is opened.
        waitForText("昨天去了公园\n风很大")
        waitForText("你写的", substring = true)
    }
}
