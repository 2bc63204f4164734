/*
 * Runs the store against a real in-memory database, with the clock read through a lambda over a
 * mutable field. A test moves time by changing now, which decides lock expiry and when rows are
 * written. The cases cover duplicate screenshots and chat lines, trimming of lines, upserts that
 * replace a row, flows that emit again after writes, and the lease lock.
 */
package app.pelnotix.events

import app.pelnotix.core.model.Category
import app.pelnotix.core.model.EntryKind
import app.pelnotix.core.model.EntrySource
import app.pelnotix.core.model.EventStatus
import app.pelnotix.core.model.ScreenshotSource
import app.pelnotix.core.model.TinyEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Store's queries on a real database built by TinyDatabase.Schema through the Android driver. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * Mutable so a test can move time forward; memoryStore reads it on each call, not once.
     */
    private var now = 1_000_000L
    private val store = memoryStore { now }

    @Test
    fun sameScreenshotTwiceIsIgnored() {
        // A new asset gives a screenshot and also one entry with the same id, as the entries check
        // below shows.
        val first = store.addScreenshot("ms:7", ScreenshotSource.LIBRARY, 500)!!
        // A second add for the same asset returns null whatever its source or time, and it leaves
        // the first row unchanged.
        assertNull(store.addScreenshot("ms:7", ScreenshotSource.SHARE, 900))
        assertEquals(first, store.screenshotByAsset("ms:7"))
        assertEquals(listOf(first.id), store.entries().map { it.id })
    }

    @Test
    fun sameChatLineTwiceIsIgnored() {
        val t = store.upsertThread("wechat:饭局", "wechat", "饭局", "")
        store.addLines(t.id, listOf("them" to "周五七点", "me" to "好"), keep = 30)
        // Moving the clock shows that repeated lines are still recognised when they arrive later,
        // not only when they share a timestamp.
        now += 1_000
        // The first two lines repeat the earlier batch, so only the third one is stored.
        store.addLines(t.id, listOf("them" to "周五七点", "me" to "好", "them" to "老地方"), keep = 30)
        assertEquals(listOf("them" to "周五七点", "me" to "好", "them" to "老地方"), store.recentLines(t.id, 10))
    }

    @Test
    fun linesAreTrimmedToTheNewest() {
        val t = store.upsertThread("wechat:饭局", "wechat", "饭局", "")
        // keep = 2 drops the oldest line and keeps the two newest in order.
        store.addLines(t.id, listOf("them" to "一", "them" to "二", "them" to "三"), keep = 2)
        assertEquals(listOf("them" to "二", "them" to "三"), store.recentLines(t.id, 10))
    }

    @Test
    fun upsertsReplaceTheRow() {
        val a = store.upsertThread("wechat:饭局", "wechat", "饭局", "旧摘要")
        val b = store.upsertThread("wechat:饭局", "wechat", "周五饭局", "新摘要")
        assertEquals(a.id, b.id)
        assertEquals("周五饭局" to "新摘要", store.thread("wechat:饭局")!!.let { it.title to it.summary })

        store.upsertAlias("老王", null, "王强", "manual")
        store.upsertAlias("老王", null, "王刚", "manual")
        assertEquals(mapOf("老王" to "王刚"), store.aliases())

        // Each call adds one to the day's count, so two calls give 2.
        repeat(2) { store.incrementUsage("2026-03-01") }
        assertEquals(2, store.usage("2026-03-01"))

        val e = store.addEntry(EntryKind.TEXT, EntrySource.TYPED, "买菜").copy(mediaPath = "/local/a.jpg")
        store.putEntry(e)
        // A copy from the server with a null mediaPath must not clear the local path, while its
        // title still replaces the stored one.
        store.putEntry(e.copy(title = "买菜去", mediaPath = null), fromServer = true)
        assertEquals("买菜去" to "/local/a.jpg", store.entry(e.id)!!.let { it.title to it.mediaPath })
        assertEquals(1, store.entries().size)
    }

    @Test
    fun flowsEmitAgainAfterWrites() = runBlocking {
        // UNLIMITED keeps every emission buffered, so a quick write does not block the collector
        // or lose a size before next() reads it.
        val sizes = Channel<Int>(Channel.UNLIMITED)
        val job = launch(Dispatchers.IO) { store.upcomingEventsFlow(0).collect { sizes.send(it.size) } }
        // Fails after 5 s if a write does not cause a new emission.
        suspend fun next() = withTimeout(5_000) { sizes.receive() }
        assertEquals(0, next())
        val e = TinyEvent("e1", null, null, null, "开会", Category.MEETING, now, now + 1, false, ZONE, null, emptyList(),
            emptyList(), 1.0, EventStatus.ACTIVE, emptySet(), null, emptyList(), now, now)
        store.insertEvent(e)
        assertEquals(1, next())
        // A rejected event leaves the upcoming list, so the count goes back to 0.
        store.updateEvent(e.copy(status = EventStatus.REJECTED))
        assertEquals(0, next())
        job.cancel()
    }

    @Test
    fun lockIsTakenOnlyWhenFreeOrExpired() {
        // p1 takes the lock at 1_000_000 for 100 ms, and p2 is refused while it is held.
        assertTrue(store.tryLock("thread:a", "p1", 100))
        assertFalse(store.tryLock("thread:a", "p2", 100))
        // At 1_000_101 the lease has run out, so p2 can take it over.
        now += 101
        assertTrue(store.tryLock("thread:a", "p2", 100))
        // p1 no longer holds the lock, so its unlock does nothing and p3 is still refused.
        store.unlock("thread:a", "p1")
        assertFalse(store.tryLock("thread:a", "p3", 100))
        store.unlock("thread:a", "p2")
        assertTrue(store.tryLock("thread:a", "p3", 100))
    }
}
