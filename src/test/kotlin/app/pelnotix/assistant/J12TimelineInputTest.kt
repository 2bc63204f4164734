package app.pelnotix.assistant

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.pelnotix.AppHarness
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class J12TimelineInputTest : AppHarness() {
    @Test
    fun typedNoteThenCommandThenUndo() {
        launch()
        val store = app.core.store
        compose.onNodeWithText("时间线").performClick()
        say("买牛奶")
        waitFor { store.openItems().any { it.text == "买牛奶" } }
        waitForText("整理好了")
        compose.onNodeWithText("买牛奶").assertExists()
        val todo = store.openItems().single { it.text == "买牛奶" }

        say("完成 买牛奶")
        waitForText("好，划掉「买牛奶」。")
        // The command line itself stays visible in the timeline as an entry.
        compose.onNodeWithText("完成 买牛奶").assertExists()
        assertNotNull(store.item(todo.id)!!.doneAt)

        compose.onNodeWithText("撤销").performClick()
        waitFor { store.item(todo.id)!!.doneAt == null }
        waitForText("已撤销", substring = true)
        // The undo button disappears once used.
        compose.onNodeWithText("撤销").assertDoesNotExist()
        assertNull(store.item(todo.id)!!.dismissedAt)
    }
}
