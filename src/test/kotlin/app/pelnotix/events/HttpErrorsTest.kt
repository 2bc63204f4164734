/*
 * Starts a JDK HttpServer on a free local port that answers each path from the answers map. The
 * test calls HttpVoiceClient and SyncClient against it and checks the VoiceResult or SyncException
 * each reply becomes. A second URL points at a port that was opened and closed at once, so
 * connecting there fails and the clients' network-error path runs.
 */
package app.pelnotix.events

import app.pelnotix.core.model.VoiceRequest
import app.pelnotix.core.model.VoiceResponse
import app.pelnotix.core.net.HttpVoiceClient
import app.pelnotix.core.net.VoiceResult
import app.pelnotix.core.sync.SyncClient
import app.pelnotix.core.sync.SyncException
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How HttpVoiceClient and SyncClient turn HTTP answers and broken connections into results. */
@RunWith(RobolectricTestRunner::class)
class HttpErrorsTest {
    /** path → status and body the fake server answers with. */
    private val answers = mutableMapOf<String, Pair<Int, String>>()
    /**
     * Port 0 lets the system pick a free port, and backlog 0 uses the system default.
     */
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // One context on "/" handles every request path.
        createContext("/") { ex ->
            ex.requestBody.readBytes()
            // Paths not in answers get 404 with an empty body.
            val (code, body) = answers[ex.requestURI.path] ?: (404 to "")
            // Every reply carries this header; the decoded voice result reports it as its model
            // (see the Ok case below).
            ex.responseHeaders.add("x-model", "m1")
            // For the JDK server a length of -1 means no body, while 0 would mean a chunked body
            // of any length, so empty answers send -1.
            ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.toByteArray().size.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${http.address.port}"
    /**
     * ServerSocket(0) takes a free port and use closes it straight away, so calls to this URL meet
     * a refused connection.
     */
    private val closed = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"

    /**
     * Stops the server after each test with no delay.
     */
    @After fun stop() = http.stop(0)

    /**
     * The answer is stored before the call, so each call sees the reply set for it; "t" is the
     * token the client is given.
     */
    private fun voice(code: Int, body: String = "", url: String = base): VoiceResult {
        answers["/voice"] = code to body
        return runBlocking { HttpVoiceClient(url, HttpClient(OkHttp)) { "t" }.transcribe(VoiceRequest("d", "AA", recordedAt = "x")) }
    }

    /**
     * A call that succeeds leaves exceptionOrNull null, and the cast then throws, failing the
     * test.
     */
    private fun syncError(url: String = base, call: suspend SyncClient.() -> Unit): SyncException =
        runCatching { runBlocking { SyncClient(url, HttpClient(OkHttp)) { "t" }.call() } }.exceptionOrNull() as SyncException

    @Test
    fun voiceAnswerIsDecodedWithItsModel() {
        // The unknown "extra" field is ignored while decoding.
        assertEquals(VoiceResult.Ok(VoiceResponse("说了", "标题", "记下"), "m1"),
            voice(200, """{"transcript":"说了","title":"标题","note":"记下","extra":1}"""))
        // A 200 with a body that is not JSON is a retryable bad_response.
        assertEquals(VoiceResult.Failed("bad_response", true), voice(200, "<html>"))
    }

    @Test
    fun voiceQuotaCarriesTheResetTime() {
        assertEquals(VoiceResult.QuotaExceeded("2026-01-02T00:00:00+08:00"),
            voice(429, """{"error":"daily_limit","resets_at":"2026-01-02T00:00:00+08:00"}"""))
        // A 429 with no body is still a quota result, with a null reset time.
        assertEquals(VoiceResult.QuotaExceeded(null), voice(429))
    }

    @Test
    fun voiceRequestErrorsAreFinalServerAndNetworkErrorsRetry() {
        // 401, 413 and 400 are final, not retryable, failures; other 4xx codes take the form
        // "bad_request_<code>".
        assertEquals(VoiceResult.Failed("unauthorized", false), voice(401))
        assertEquals(VoiceResult.Failed("too_large", false), voice(413))
        assertEquals(VoiceResult.Failed("bad_request_400", false), voice(400))
        // 5xx codes are retryable, with reason "server_<code>".
        assertEquals(VoiceResult.Failed("server_503", true), voice(503))
        // A refused connection gives a retryable failure whose reason starts with "network: ".
        val offline = voice(200, url = closed) as VoiceResult.Failed
        assertTrue(offline.retryable && offline.reason.startsWith("network: "))
    }

    @Test
    fun syncErrorsSayWhatWentWrong() {
        answers["/sync"] = 401 to """{"error":"没登录"}"""
        // Only the 401 sets unauthorized; the 500 below gives message server_500 with unauthorized
        // false.
        assertTrue(syncError { pull(0) }.unauthorized)
        answers["/sync"] = 500 to ""
        assertEquals("server_500" to false, syncError { push(emptyList()) }.let { it.message to it.unauthorized })
        // Sync connection failures use the same "network: " prefix as voice.
        assertTrue(syncError(closed) { pull(0) }.message!!.startsWith("network: "))
    }

    @Test
    fun aRefusedUploadIsAnError() {
        // /media hands back an id and a URL on this server, and the refusal comes from that URL,
        // so the error is named after its status: upload_413.
        answers["/media"] = 200 to """{"id":"m_1","url":"$base/blob/x"}"""
        answers["/blob/x"] = 413 to ""
        assertEquals("upload_413", syncError { uploadMedia("m_1", ByteArray(3)) }.message)
    }
}
