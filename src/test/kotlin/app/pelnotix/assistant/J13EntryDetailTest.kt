/*
 * Seeds an entry that has already failed with reason server_503, then opens it from the timeline
 * and retries it. The test follows its extracted item to the event and back, then deletes the
 * entry. Deleting removes the entry's items from the store and the open list but leaves the event
 * they produced, whose title is still "开会".
 */
package app.pelnotix.assistant

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.pelnotix.AppHarness
import app.pelnotix.core.model.EntryKind
import app.pelnotix.core.model.EntrySource
import app.pelnotix.core.model.EntryStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class J13EntryDetailTest : AppHarness() {
    @Test
    fun failedEntryRetriedOpenedAndDeleted() {
        grantAll()
        val store = app.core.store
        // Failed before the app starts, so the retry on resume leaves it alone (it only takes pending ones).
        val e = store.addEntry(EntryKind.TEXT, EntrySource.TYPED, "明天下午三点开会")
        store.setEntryStatus(e.id, EntryStatus.FAILED, "server_503")
        launch()
        compose.onNodeWithText("时间线").performClick()
        waitForText("明天下午三点开会")
        compose.onNodeWithText("明天下午三点开会").performClick()
        // The detail shows the stored failure reason after its status text.
        waitForText("没整理成 · server_503", substring = true)
        compose.onNodeWithText("明天下午三点开会").assertExists() // the raw capture

        compose.onNodeWithText("重试").performClick()
        waitForText("整理出的")
        waitForText("整理好了", substring = true)
        val item = store.items(e.id).single()
        compose.onNodeWithText("›").performClick() // the item row opens its event
        waitForText("从你记的里排进去")
        // This returns from the event to the entry detail, which still lists what was extracted.
        compose.onNodeWithText("日程本").performClick()
        waitForText("整理出的")

        compose.onNodeWithText("删除").performClick()
        // The entry row is still returned by store.entry after deletion, with deletedAt set.
        waitFor { store.entry(e.id)?.deletedAt != null }
        // With its only entry deleted, the timeline falls back to its empty-state text.
        waitForText("还没记东西")
        assertTrue(store.items(e.id).isEmpty())
        // firstOrNull with the item's id must find nothing among the open items.
        assertNull(store.openItems().firstOrNull { it.id == item.id })
        assertEquals("开会", store.event(item.eventId!!)!!.title)
    }
}
