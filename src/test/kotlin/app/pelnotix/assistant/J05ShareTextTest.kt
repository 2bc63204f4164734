/*
 * Checks that text shared into ShareActivity is kept as a pending entry marked as shared, and that
 * the next launch of the main app sorts it into a finished entry with one event item. The share
 * launch only captures the text, so the test reads the store between the two launches.
 */
package app.pelnotix.assistant

import android.content.Intent
import androidx.test.core.app.ActivityScenario
import app.pelnotix.AppHarness
import app.pelnotix.android.ShareActivity
import app.pelnotix.core.model.EntrySource
import app.pelnotix.core.model.EntryStatus
import app.pelnotix.core.model.ItemKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class J05ShareTextTest : AppHarness() {
    @Test
    fun sharedTextIsKeptThenSortedOnReturn() {
        grantAll()
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "明天下午三点开会")
            .setClassName(app, ShareActivity::class.java.name)
        ActivityScenario.launch<ShareActivity>(share)
        waitForText("收下了")
        val store = app.core.store
        // single() fails if the share left no pending entry or more than one, so this also checks
        // that nothing was sorted during the share.
        val kept = store.entries(EntryStatus.PENDING).single()
        assertEquals("明天下午三点开会", kept.rawText)
        assertEquals(EntrySource.SHARE, kept.source)

        launch() // MainActivity.onResume → TinyUi.resume → Assistant.retryPending
        // Both conditions are needed because status and items are read separately, and single() on
        // the next line fails if the item is not there yet.
        waitFor { store.entry(kept.id)?.status == EntryStatus.DONE && store.items(kept.id).isNotEmpty() }
        val item = store.items(kept.id).single()
        assertEquals(ItemKind.EVENT, item.kind)
        assertEquals("开会", item.text)
        assertNotNull(store.event(item.eventId!!))
    }
}
