/*
 * Maps each kind of server reply, and a refused connection, to an UnderstandResult, running under
 * Robolectric as the app does on Android. Answering serves a fixed status and body, and
 * understandClient sends its default token t1.
 */
package app.pelnotix.assistant

import app.pelnotix.Answering
import app.pelnotix.core.model.UnderstandRequest
import app.pelnotix.core.net.UnderstandResult
import app.pelnotix.core.net.UnderstandResult.Failed
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How the understand client maps what the server (or the network) says (on the Android host, as in the app). */
@RunWith(RobolectricTestRunner::class)
class HttpUnderstandClientTest {
    /**
     * One fixed request is reused by every test; only the reply changes.
     */
    private val req = UnderstandRequest(kind = "text", capturedAt = "2025-06-10T09:00:00+08:00", text = "买牛奶")

    /**
     * The default body carries an error field, so only the status decides the result.
     */
    private fun answer(status: Int, body: String = """{"error":"x"}""") =
        Answering(status, body).use { s -> runBlocking { understandClient(s.url).understand(req) } }

    @Test
    fun okReadsTheReplyAndSendsTheToken() = Answering(200, """{"intent":"note","items":[{"kind":"todo","text":"买牛奶"}],"extra":1}""").use { s ->
        val r = runBlocking { understandClient(s.url + "/").understand(req) } as UnderstandResult.Ok
        assertEquals("买牛奶", r.response.items.single().text)
        // The token from the TokenProvider is sent as a Bearer header.
        assertEquals("Bearer t1", s.auth)
    }

    @Test
    fun dailyLimitIsQuotaWithItsResetTime() = assertEquals(UnderstandResult.QuotaExceeded("2025-06-11T00:00:00+08:00"),
        answer(429, """{"error":"daily_limit","resets_at":"2025-06-11T00:00:00+08:00"}"""))

    @Test
    fun unauthorizedAndForbiddenAreFinal() {
        // Both 401 and 403 become unauthorized, which is not retryable.
        assertEquals(Failed("unauthorized", false), answer(401))
        assertEquals(Failed("unauthorized", false), answer(403))
    }

    @Test
    fun tooLargeIsFinal() = assertEquals(Failed("too_large", false), answer(413))

    @Test
    fun otherClientErrorsAreFinal() = assertEquals(Failed("bad_request_422", false), answer(422))

    @Test
    fun serverErrorsAreRetried() = assertEquals(Failed("server_503", true), answer(503))

    @Test
    fun unreadableReplyIsRetried() = assertEquals(Failed("bad_response", true), answer(200, "<html>busy</html>"))

    @Test
    fun closedPortIsARetryableNetworkFailure() {
        // The port is bound on loopback, then closed when use ends, so nothing listens there when
        // the request is sent.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val r = runBlocking { understandClient("http://127.0.0.1:$port").understand(req) } as Failed
        // The reason is passed as the assert message so a failing check shows it; network failures
        // are retried.
        assertTrue(r.reason, r.retryable && r.reason.startsWith("network: "))
    }
}
