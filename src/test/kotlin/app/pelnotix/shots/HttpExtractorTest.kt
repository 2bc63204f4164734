/*
 * Runs HttpExtractor against a local Answering server whose status and body are set before each
 * call, and checks how each reply maps to an ExtractResult. A 200 that parses is Ok and keeps the
 * model. A 200 that does not parse, a 5xx or a network error is a retryable failure. 401, 403 and
 * 413 are final, and 429 is QuotaExceeded with its reset time when one can be read.
 */
package app.pelnotix.shots

import android.app.Application
import app.pelnotix.Answering
import app.pelnotix.core.model.ExtractRequest
import app.pelnotix.core.net.ExtractResult
import app.pelnotix.core.net.HttpExtractor
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Under Robolectric only because ktor looks for android.os.Build when it finds it on the class path. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HttpExtractorTest {
    private val server = Answering(200)
    /**
     * The trailing slash is part of the base URL given to the extractor, and the network failure
     * reason must end with it.
     */
    private val url = server.url + "/"
    private val request = ExtractRequest("d1", "aW1n", ocrText = "明天晚上七点", takenAt = "2030-03-05T12:00:00+08:00")

    @After
    fun stop() { runCatching { server.close() } }

    private fun answer(code: Int, text: String = "{}"): ExtractResult {
        server.status = code; server.body = text
        // Builds a new extractor for each call, whose token provider returns "tok".
        return runBlocking { HttpExtractor(url, HttpClient(OkHttp)) { "tok" }.extract(request) }
    }

    @Test
    fun okCarriesTheResponseAndModelAndSendsTheToken() {
        // The unknown "extra" field does not stop the reply from parsing.
        val r = answer(200, """{"kind":"chat","actions":[{"op":"create","title":"吃火锅","extra":1}]}""") as ExtractResult.Ok
        assertEquals("吃火锅" to "m1", r.response.actions.single().title to r.model)
        // The token is sent as a Bearer authorization header.
        assertEquals("Bearer tok", server.auth)
    }

    @Test
    fun unreadableOkIsRetryable() {
        // A 200 body that is not JSON is retryable.
        assertEquals(ExtractResult.Failed("bad_response", true), answer(200, "<html>"))
    }

    @Test
    fun refusedRequestsAreFinal() {
        assertEquals(ExtractResult.Failed("unauthorized", false), answer(401))
        assertEquals(ExtractResult.Failed("unauthorized", false), answer(403))
        // Other refusals carry their status code in the reason.
        assertEquals(ExtractResult.Failed("bad_request_413", false), answer(413))
    }

    @Test
    fun quotaNamesItsResetWhenReadable() {
        assertEquals(ExtractResult.QuotaExceeded("2030-03-06T00:00:00+08:00"),
            answer(429, """{"error":"daily_limit","resets_at":"2030-03-06T00:00:00+08:00"}"""))
        // A 429 body that cannot be parsed still means quota exceeded, with no reset time.
        assertEquals(ExtractResult.QuotaExceeded(null), answer(429, "too many"))
    }

    @Test
    fun serverErrorsAreRetryable() {
        assertEquals(ExtractResult.Failed("server_503", true), answer(503))
    }

    @Test
    fun networkErrorsAreRetryableAndNameTheEndpoint() {
        server.close()
        val r = answer(200) as ExtractResult.Failed
        // The reason names the failure and then the URL after "@ ".
        assertTrue(r.reason, r.retryable && r.reason.startsWith("network: ") && r.reason.endsWith("@ $url"))
    }
}
