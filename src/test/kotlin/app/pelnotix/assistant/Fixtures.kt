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
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

/** Types [line] into the Shell's input bar (the last text field on screen) and taps 发送. */
fun AppHarness.say(line: String) {
    compose.onAllNodes(hasSetTextAction()).onLast().performTextInput(line)
    compose.onNodeWithText("发送").performClick()
    idle()
}

fun understandClient(url: String, token: String? = "t1") = HttpUnderstandClient(url, HttpClient(OkHttp), TokenProvider { token })

/** The app's own store and pipeline, with the model calls going to [url]. */
fun AppHarness.assistantAt(url: String) = Assistant(app.core.store, understandClient(url), app.core.pipeline,
    object : AudioFiles {
        override suspend fun readBytes(path: String) = ByteArray(0)
        override fun delete(path: String) {}
    }, app.core.clock)
