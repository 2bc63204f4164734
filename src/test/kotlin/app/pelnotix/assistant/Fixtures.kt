package app.pelnotix.assistant

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.pelnotix.AppHarness
import app.pelnotix.core.Assistant
import app.pelnotix.core.account.TokenProvider
import app.pelnotix.core.net.HttpUnderstandClient
import app.pelnotix.core.platform.AudioFiles
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.net.InetAddress
import java.net.InetSocketAddress

/** Types [line] into the Shell's input bar (the last text field on screen) and taps 发送. */
fun AppHarness.say(line: String) {
    compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(line)
    compose.onNodeWithText("发送").performClick()
    idle()
}

/** A server on 127.0.0.1 that answers every request with [status] and [body]; keeps the last Authorization. */
class Answering(var status: Int, var body: String = "{}") : AutoCloseable {
    @Volatile var auth: String? = null
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            auth = ex.requestHeaders.getFirst("Authorization")
            ex.requestBody.readBytes()
            val b = body.toByteArray()
            ex.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${http.address.port}"
    override fun close() = http.stop(0)
}

fun understandClient(url: String, token: String? = "t1") = HttpUnderstandClient(url, HttpClient(OkHttp), TokenProvider { token })

/** The app's own store and pipeline, with the model calls going to [url]. */
fun AppHarness.assistantAt(url: String) = Assistant(app.core.store, understandClient(url), app.core.pipeline,
    object : AudioFiles {
        override suspend fun readBytes(path: String) = ByteArray(0)
        override fun delete(path: String) {}
    }, app.core.clock)
