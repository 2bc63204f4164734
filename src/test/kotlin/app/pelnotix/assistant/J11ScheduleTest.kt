package app.pelnotix.assistant

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.pelnotix.AppHarness
import app.pelnotix.core.model.EventStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class J11ScheduleTest : AppHarness() {
    @Test
    fun todosDecisionAndMonthSheet() {
        grantAll()
        launch()
        val store = app.core.store
        // a todo: crossed off, then taken back from the crossed-off list
        say("买牛奶")
        waitForText("没说什么时候")
        compose.onNodeWithContentDescription("划掉").performClick()
        waitFor { store.closedItems().any { it.text == "买牛奶" } }
        compose.onNodeWithText("看划掉的 ›").performClick()
        waitForText("划掉了")
        compose.onNode(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performClick()
        waitFor { store.openItems().any { it.text == "买牛奶" } }
        waitForText("没说什么时候")

        // a question: answered from its card, it becomes an event on its day
        say("周六要不要去爬山？")
        waitForText("要你定一下")
        val question = store.openItems().single { it.needsDecision }
        compose.onNodeWithText("要").performClick()
        waitForText("好，排上「去爬山」。")
        waitForText("去爬山")
        compose.onNodeWithText("全天").assertExists()
        compose.onNodeWithText("要你定一下").assertDoesNotExist()
        // Answering keeps the question item in the store and sets its dismissedAt, which is why
        // its card text is gone.
        assertNotNull(store.item(question.id)!!.dismissedAt)
        val event = store.openItems().single { it.eventId != null }.let { store.event(it.eventId!!)!! }
        assertEquals("去爬山", event.title)
        assertTrue(event.allDay && event.status == EventStatus.ACTIVE)

        compose.onNodeWithContentDescription("打开月历").performClick()
        waitForText("红点是记下的事，点一天就翻过去")
        // The sheet closes on this tap, shown by its hint text disappearing once idle() has let
        // the UI settle.
        compose.onNodeWithText("回到今天").performClick()
        idle()
        compose.onNodeWithText("红点是记下的事，点一天就翻过去").assertDoesNotExist()
    }
}
