/*
 * Checks how AccountClient reports server replies and network failures, using the stub server for
 * real account flows and Answering for fixed canned replies. Each failing call goes through
 * failure, which unwraps the thrown AccountException so its message and its unauthorized and
 * offline flags can be read. One OkHttp client is shared by every AccountClient built here.
 */
package app.pelnotix.account

import app.pelnotix.Answering
import app.pelnotix.SEED
import app.pelnotix.core.account.AccountClient
import app.pelnotix.core.account.AccountException
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

/** How AccountClient turns replies and failures into results and [AccountException]s. */
@RunWith(RobolectricTestRunner::class)
class AccountClientTest {
    private val http = HttpClient(OkHttp)

    /**
     * A call that returns normally leaves exceptionOrNull null, so the cast throws and the test
     * fails; a different exception type fails the cast too.
     */
    private fun failure(block: suspend () -> Any?): AccountException =
        runBlocking { runCatching { block() }.exceptionOrNull() } as AccountException

    /** Runs [block] against a server that answers every request with [status] and [body]. */
    private fun <T> answering(status: Int, body: String, block: suspend (AccountClient) -> T): T =
        Answering(status, body).use { s -> runBlocking { block(AccountClient(s.url, http)) } }

    @Test
    fun serverErrorsCarryTheirMessageAndOnly401OutsideLoginIsUnauthorized() {
        val server = StubServer(seedCode = SEED).also { it.start() }
        try {
            // The trailing slash is added on purpose: calls must still reach the stub's routes.
            val client = AccountClient(server.url + "/", http)
            // A rejected login code keeps the server's message but sets neither flag, so login
            // failures never read as an expired session.
            val wrong = failure { client.login("WRNG2345") }
            assertEquals("邀请码不对", wrong.message)
            assertFalse(wrong.unauthorized || wrong.offline)
            val stale = failure { client.me("stale") }
            assertEquals("没登录或登录已过期", stale.message)
            assertTrue(stale.unauthorized)
            val token = runBlocking { client.login(SEED).first }
            // The token is valid here, so an unknown member id fails with the server's message and
            // is not marked unauthorized.
            val missing = failure { client.resetInvite(token, "nobody") }
            assertEquals("没有这个人", missing.message)
            assertFalse(missing.unauthorized)
        } finally { server.stop() }
    }

    @Test
    fun bodyWithoutErrorFallsBackToStatus() {
        // A non-JSON body carries no error field, so the message falls back to one built from the
        // status, here 502.
        assertEquals("服务器错误 (502)", failure { answering(502, "<html>bad gateway</html>") { it.me("t") } }.message)
        // A well-formed login body under status 201 is still a failure, with the same status-based
        // message.
        val created = failure { answering(201, """{"token":"t","user":{"id":"u","name":"n"}}""") { it.login("X") } }
        assertEquals("服务器错误 (201)", created.message)
    }

    @Test
    fun closedPortIsOffline() {
        // closedPort comes from AccountTest.kt in the same package; nothing answers there, so the
        // failure is offline and not unauthorized.
        val e = failure { AccountClient("http://127.0.0.1:${closedPort()}", http).me("t") }
        assertEquals("没连上网", e.message)
        assertTrue(e.offline && !e.unauthorized)
    }

    @Test
    fun blankServerIsNotConfigured() {
        // A server URL of just "/" counts as not configured, and that is not reported as offline.
        val e = failure { AccountClient("/", http).login(SEED) }
        assertEquals("账号服务还没配置", e.message)
        assertFalse(e.offline)
    }

    @Test
    fun memberPrefersDisplayNameAndDefaultsToHavingRecovery() {
        // The JSON names are crossed over: given name "raw" and displayName "阿梅", the member's
        // name is "阿梅" and its displayName is "raw". A missing hasRecovery reads as true, and a
        // missing invitedBy reads as "".
        val (token, m) = answering(200, """{"token":"t","user":{"id":"u","name":"raw","displayName":"阿梅"}}""") { it.login("X") }
        assertEquals("t", token)
        assertEquals("阿梅", m.name)
        assertEquals("raw", m.displayName)
        assertTrue(m.hasRecovery)
        assertEquals("", m.invitedBy)
    }
}
