/*
 * Checks that the daily model-call limit parks entries as waiting with reason quota, without using
 * up their retry attempts or counting more usage.
 */
package app.pelnotix.assistant

import app.pelnotix.AppHarness
import app.pelnotix.core.Handled
import app.pelnotix.core.merge.TimeParse
import app.pelnotix.core.model.EntryStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's server here allows one model call a day: the next ones hit the daily limit (429). */
class AssistantQuotaTest : AppHarness() {
    /**
     * One call a day: the first capture uses it and every later call gets the daily-limit reply.
     */
    override val dailyLimit = 1

    @Test
    fun dailyLimitKeepsEntriesWaitingWithoutUsingTheirAttempts() {
        signIn()
        val a = app.core.assistant
        val store = app.core.store
        assertTrue(runBlocking { a.capture("买牛奶") } is Handled.Done)
        assertEquals(Handled.Waiting("quota"), runBlocking { a.capture("买面包") })
        val waiting = store.entries(EntryStatus.PENDING).single()
        assertEquals("quota", waiting.failReason)
        // Three retries all come back waiting for quota, and retryCount stays 0 afterwards.
        repeat(3) { assertEquals(listOf(Handled.Waiting("quota")), runBlocking { a.retryPending() }) }
        val after = store.entry(waiting.id)!!
        assertEquals(EntryStatus.PENDING, after.status)
        assertEquals(0, after.retryCount)
        // Only the one successful call is counted for today, taken as a date in Asia/Shanghai.
        assertEquals(1, store.usage(TimeParse.localDate(System.currentTimeMillis(), "Asia/Shanghai")))
    }
}
