/*
 * Runs Sync between an in-memory store and a second client on the stub relay, with audio files
 * served from a fixed map. Each case does a sync pass through run() and then reads the relay with
 * other.pull(0). The cases check the revision an edit is pushed on, that the server wins a
 * conflict, that pulled changes are not queued to go back, that media is uploaded once, and that a
 * failed pass keeps the outbox.
 */
package app.pelnotix.events

import app.pelnotix.AppHarness
import app.pelnotix.core.model.Entry
import app.pelnotix.core.model.EntryKind
import app.pelnotix.core.model.EntrySource
import app.pelnotix.core.model.EntryStatus
import app.pelnotix.core.model.Item
import app.pelnotix.core.model.ItemKind
import app.pelnotix.core.platform.AudioFiles
import app.pelnotix.core.store.json
import app.pelnotix.core.sync.Change
import app.pelnotix.core.sync.Sync
import app.pelnotix.core.sync.SyncClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** Sync against the stub relay: what is pushed, what is pulled, and whose copy wins. */
class SyncTest : AppHarness() {
    private val store = memoryStore()
    private val other by lazy { otherDevice() }
    /**
     * Only "/ok.jpg" exists. getValue throws for any other path, which stands for an unreadable
     * file.
     */
    private val disk = mapOf("/ok.jpg" to byteArrayOf(9, 8, 7))
    private val files = object : AudioFiles {
        override suspend fun readBytes(path: String) = disk.getValue(path)
        override fun delete(path: String) {}
    }
    /**
     * Lazy so that Sync is built only after the harness has the relay running.
     */
    private val sync by lazy { Sync(store, other, files) }

    private fun run() = runBlocking { sync.run() }
    /**
     * Takes the newest revision of a key in the full change list from revision 0.
     */
    private fun serverRev(key: String) = runBlocking { other.pull(0) }.docs.last { it.key == key }.rev
    private fun item(id: String, text: String) = Item(id, "e0", ItemKind.TODO, text, createdAt = 1, updatedAt = 1)

    @Test
    fun aLaterEditIsPushedOnTheRevItGot() {
        store.putItem(item("a1", "买菜"))
        // The first pass pushes the new item with no conflict and saves the revision the server
        // gave it.
        assertEquals(1 to 0, run().let { it.pushed to it.conflicts })
        assertEquals(serverRev("item/a1"), store.docRev("item/a1"))
        store.completeItem("a1")
        // The completed item is pushed on that saved revision, so the relay takes it as a normal
        // update and the outbox empties.
        assertEquals(1 to 0, run().let { it.pushed to it.conflicts })
        assertEquals(0L, store.outboxCount())
        assertNotNull(json.decodeFromString(Item.serializer(), runBlocking { other.pull(0) }.docs.last { it.key == "item/a1" }.body.toString()).doneAt)
    }

    @Test
    fun onConflictTheServerCopyWins() {
        // The relay already holds c1, so the local push from revision 0 clashes with it.
        runBlocking { other.push(listOf(Change("item/c1", 0, json.encodeToString(Item.serializer(), item("c1", "服务器版")), false))) }
        store.putItem(item("c1", "本机版"))
        // Nothing is pushed and one conflict is counted. The local text is replaced by the
        // server's, and the local revision and an empty outbox follow.
        assertEquals(0 to 1, run().let { it.pushed to it.conflicts })
        assertEquals("服务器版", store.item("c1")!!.text)
        assertEquals(serverRev("item/c1"), store.docRev("item/c1"))
        assertEquals(0L, store.outboxCount())
    }

    @Test
    fun pulledChangesApplyWithoutBeingPushedBack() {
        val e = Entry("p1", EntryKind.TEXT, EntrySource.TYPED, 1, EntryStatus.DONE, rawText = "别处记的", createdAt = 1, updatedAt = 1)
        runBlocking { other.push(listOf(Change("entry/p1", 0, json.encodeToString(Entry.serializer(), e), false))) }
        // Applying a pulled document must not queue it, so the outbox stays at 0.
        run()
        assertEquals("别处记的", store.entry("p1")!!.rawText)
        assertEquals(0L, store.outboxCount())
        // Deletes on the current revision with a null body and the delete flag set.
        runBlocking { other.push(listOf(Change("entry/p1", serverRev("entry/p1"), null, true))) }
        run()
        assertNotNull(store.entry("p1")!!.deletedAt)
        // The saved cursor is the relay's latest revision written as a string.
        assertEquals(runBlocking { other.pull(0) }.rev.toString(), store.syncState(Sync.CURSOR))
    }

    @Test
    fun mediaIsUploadedOnceAndUnreadableFilesAreSkipped() {
        val ok = store.addEntry(EntryKind.IMAGE, EntrySource.SHARE, "").copy(mediaPath = "/ok.jpg").also(store::putEntry)
        val gone = store.addEntry(EntryKind.IMAGE, EntrySource.SHARE, "").copy(mediaPath = "/gone.jpg").also(store::putEntry)
        // Only ok is uploaded. The read for gone throws and is skipped, not counted as an upload.
        assertEquals(1, run().uploaded)
        // The media key is made as "m_" followed by the entry id.
        assertEquals("m_${ok.id}", store.entry(ok.id)!!.mediaKey)
        assertNull(store.entry(gone.id)!!.mediaKey)
        // ok already has its key and gone is still unreadable, so nothing is uploaded a second
        // time.
        assertEquals(0, run().uploaded)
        assertArrayEquals(disk["/ok.jpg"], runBlocking { other.downloadMedia("m_${ok.id}") })
    }

    @Test
    fun aFailedPassIsReportedAndKeepsTheOutbox() {
        store.putItem(item("f1", "交电费"))
        // A token provider that returns null makes the pass fail before anything is sent.
        val signedOut = Sync(store, SyncClient(server.url, HttpClient(OkHttp)) { null }, files)
        assertEquals("not logged in", runBlocking { signedOut.run() }.error)
        // The queued change is kept for the next pass.
        assertEquals(listOf("item/f1"), store.outbox().map { it.key })
    }
}
