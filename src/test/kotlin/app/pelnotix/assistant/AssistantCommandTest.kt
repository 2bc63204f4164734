/*
 * Runs typed commands through the assistant against the harness's stub server, whose 完成, 取消 and 改到
 * words and decision answers change events and items, then checks what undo puts back. Where a
 * specific model reply is needed, Answering serves fixed JSON and assistantAt builds an assistant
 * on the same store that calls it. Each capture makes an entry, and undo takes that entry's id.
 */
package app.pelnotix.assistant

import app.pelnotix.AppHarness
import app.pelnotix.Answering
import app.pelnotix.core.Assistant.Companion.HOUR
import app.pelnotix.core.Handled
import app.pelnotix.core.model.Asking
import app.pelnotix.core.model.EventStatus
import app.pelnotix.core.merge.TimeParse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

/** Typed commands (the stub's 完成/取消/改到 words and decision answers), applied and undone. */
class AssistantCommandTest : AppHarness() {
    private val a get() = app.core.assistant
    private val store get() = app.core.store
    /**
     * Blocks on one capture, optionally answering the question named by asking.
     */
    private fun line(text: String, asking: Asking? = null) = runBlocking { a.capture(text, asking = asking) }
    /**
     * Fails unless the capture is Done with exactly one item that is linked to an event that
     * exists.
     */
    private fun eventOf(h: Handled) = store.event((h as Handled.Done).items.single().eventId!!)!!

    @Before
    fun signedIn() {
        // Permissions are granted and a session started before each test, so captures reach the
        // server.
        grantAll()
        signIn()
    }

    @Test
    fun moveKeepsTheLengthAndUndoPutsItBackOnce() {
        val meal = eventOf(line("明天中午12点吃火锅"))
        // A noon meal without an end time is stored two hours long.
        assertEquals(2 * HOUR, meal.endAt - meal.startAt)
        val r = line("改到晚上7点 吃火锅") as Handled.Replied
        assertEquals(1, r.applied)
        val moved = store.event(meal.id)!!
        // 改到晚上7点 moves the 12:00 meal to 19:00, which is start plus 7 hours; the end moves with
        // it, keeping the length.
        assertEquals(meal.startAt + 7 * HOUR, moved.startAt)
        assertEquals(moved.startAt + 2 * HOUR, moved.endAt)
        assertTrue(runBlocking { a.undo(r.entry.id) })
        assertEquals(meal.startAt, store.event(meal.id)!!.startAt)
        // Undo succeeds once; a second undo of the same entry returns false.
        assertFalse(runBlocking { a.undo(r.entry.id) })
    }

    @Test
    fun editChangesTitlePlaceAndTimeKeepingTheLength() {
        val meal = eventOf(line("明天中午12点吃火锅"))
        // The new start is the moved time written as ISO in Asia/Shanghai, the zone the fixed
        // reply uses.
        val start = TimeParse.iso(meal.startAt + 7 * HOUR, "Asia/Shanghai")
        // The fixed reply edits the meal by its id, changing title, location and start, but sends
        // no end.
        val r = Answering(200, """{"intent":"command","actions":[{"op":"edit_event","target_id":"${meal.id}",""" +
            """"title":"吃烤肉","location":"老地方","start":"$start"}]}""").use { s ->
            runBlocking { assistantAt(s.url).capture("改成晚上7点在老地方吃烤肉") } as Handled.Replied
        }
        assertEquals(1, r.applied)
        val edited = store.event(meal.id)!!
        assertEquals("吃烤肉" to "老地方", edited.title to edited.location)
        assertEquals(meal.startAt + 7 * HOUR, edited.startAt)
        assertEquals(edited.startAt + 2 * HOUR, edited.endAt)
    }

    @Test
    fun cancelledEventComesBackOnUndo() {
        val meeting = eventOf(line("明天下午三点开会"))
        val r = line("取消 开会") as Handled.Replied
        assertEquals(EventStatus.CANCELLED, store.event(meeting.id)!!.status)
        runBlocking { a.undo(r.entry.id) }
        val back = store.event(meeting.id)!!
        assertEquals(EventStatus.ACTIVE, back.status)
        // Undo puts back the status, and the start stays where it was.
        assertEquals(meeting.startAt, back.startAt)
    }

    @Test
    fun undoingAnAnswerDropsWhatItAddedAndReopensTheQuestion() {
        val q = (line("要不要买花？") as Handled.Done).items.single()
        assertTrue(q.needsDecision)
        // Answering with yes adds an item for the question and dismisses the question.
        val r = line("要", Asking(q.id, q.decision!!.question)) as Handled.Replied
        val added = store.openItems().single()
        assertEquals("买花", added.text)
        assertNotNull(store.item(q.id)!!.dismissedAt)
        runBlocking { a.undo(r.entry.id) }
        // Undo soft-deletes the added item and clears the question's dismissal, reopening it.
        assertNotNull(store.item(added.id)!!.deletedAt)
        assertNull(store.item(q.id)!!.dismissedAt)
    }

    @Test
    fun undoingAnAddedEventCancelsItAndUndoingAnUpdateRestoresTheTarget() {
        val q = (line("要不要买花？") as Handled.Done).items.single()
        // An answer with a time adds an item backed by an event.
        val r = line("要，明天下午三点", Asking(q.id, q.decision!!.question)) as Handled.Replied
        val added = store.openItems().single()
        runBlocking { a.undo(r.entry.id) }
        assertNotNull(store.item(added.id)!!.deletedAt)
        // Undoing it soft-deletes the item and cancels its event.
        assertEquals(EventStatus.CANCELLED, store.event(added.eventId!!)!!.status)

        val meal = eventOf(line("明天中午12点吃火锅"))
        val mealItem = store.itemForEvent(meal.id)!!
        val start = TimeParse.iso(meal.startAt + 7 * HOUR, "Asia/Shanghai")
        // An add_item that names the meal's event in target_id acts as an update of that event
        // instead of a new item.
        val u = Answering(200, """{"intent":"command","actions":[{"op":"add_item","item":{"kind":"event",""" +
            """"text":"吃火锅","category":"meal","start":"$start","target_id":"${meal.id}"}}]}""").use { s ->
            runBlocking { assistantAt(s.url).capture("火锅改到晚上7点") } as Handled.Replied
        }
        assertEquals(meal.startAt + 7 * HOUR, store.event(meal.id)!!.startAt)
        runBlocking { a.undo(u.entry.id) }
        assertEquals(meal.startAt, store.event(meal.id)!!.startAt)
        // Undoing the update restores the original start and leaves the meal's item in place.
        assertNull(store.item(mealItem.id)!!.deletedAt)
    }

    @Test
    fun unknownTargetAsksAndChangesNothing() {
        line("买牛奶")
        // No item matches the target, so the assistant asks which one is meant and applies
        // nothing.
        val r = line("完成 写报告") as Handled.Replied
        assertEquals("你说的是哪一条？", r.say)
        assertEquals(0, r.applied)
        assertEquals("买牛奶", store.openItems().single().text)
    }
}
