/*
 * Checks what the assistant does with an entry when the server fails: retryable failures keep the
 * entry pending until its third attempt marks it failed, retryPending also picks up entries left
 * PROCESSING once the server answers, and a signed-out capture fails at once. Broken servers are
 * played by Answering with a fixed status.
 */
package app.pelnotix.assistant

import app.pelnotix.AppHarness
import app.pelnotix.Answering
import app.pelnotix.core.Handled
import app.pelnotix.core.model.EntrySource
import app.pelnotix.core.model.EntryStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** What the assistant does with an entry when the server fails. */
class AssistantRetryTest : AppHarness() {
    private val store get() = app.core.store

    @Test
    fun retryableFailuresWaitAndTheThirdMarksTheEntryFailed() = Answering(503).use { s ->
        val broken = assistantAt(s.url)
        // The first attempt is the capture itself, and it already counts toward retryCount.
        assertEquals(Handled.Waiting("server_503"), runBlocking { broken.capture("买牛奶") })
        val id = store.entries(EntryStatus.PENDING).single().id
        assertEquals(1, store.entry(id)!!.retryCount)
        assertEquals(listOf(Handled.Waiting("server_503")), runBlocking { broken.retryPending() })
        // The third attempt in a row fails the entry for good.
        assertEquals(listOf(Handled.Failed("server_503")), runBlocking { broken.retryPending() })
        assertEquals(EntryStatus.FAILED, store.entry(id)!!.status)
        // Failed entries are no longer pending, so retrying does nothing.
        assertEquals(emptyList<Handled>(), runBlocking { broken.retryPending() })
    }

    @Test
    fun retryPendingSortsWaitingAndStrandedEntriesOnceTheServerAnswers() {
        signIn()
        // The 500 from this server leaves the entry pending; the app's own assistant then retries
        // it against the working stub server.
        Answering(500).use { s -> runBlocking { assistantAt(s.url).capture("买牛奶") } }
        val waiting = store.entries(EntryStatus.PENDING).single()
        // Stores the entry without processing it, so its status can be forced to PROCESSING next.
        val stranded = app.core.assistant.captureOnly("买面包", EntrySource.TYPED)
        store.setEntryStatus(stranded.id, EntryStatus.PROCESSING) // as left by a process that died mid-way
        // retryPending handles both the waiting entry and the stranded one; their results may come
        // in either order, so they are compared as a set.
        val done = runBlocking { app.core.assistant.retryPending() }.map { (it as Handled.Done).items.single().text }
        assertEquals(setOf("买牛奶", "买面包"), done.toSet())
        assertEquals(EntryStatus.DONE, store.entry(waiting.id)!!.status)
        assertEquals(EntryStatus.DONE, store.entry(stranded.id)!!.status)
    }

    @Test
    fun signedOutRequestFailsAtOnce() {
        // Without a session the unauthorized failure is final, so the entry is marked failed and
        // not left waiting.
        assertEquals(Handled.Failed("unauthorized"), runBlocking { app.core.assistant.capture("买牛奶") })
        assertEquals(EntryStatus.FAILED, store.entries().single().status)
    }
}
