/*
 * Hosts the Compose app and acts as the bridge through which the host object asks for runtime
 * permissions and picks an image. Each request stores a one-shot callback and launches a
 * pre-registered activity-result contract; the result handler clears the slot and then invokes the
 * callback. On create the activity registers itself on the app's host, routes any event id extra
 * to navigation and sets the UI, and later intents go through the same routing. Resuming triggers
 * a screenshot rescan and resumes the UI.
 */
package app.pelnotix.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.ComponentActivity
import app.pelnotix.ui.App

class MainActivity : ComponentActivity(), AndroidHost.PermissionRequester {

    /**
     * Holds one outstanding permission callback; a second request before the first result replaces
     * it, so the earlier caller gets no answer.
     */
    private var pending: ((Map<String, Boolean>) -> Unit)? = null
    private var pendingPick: ((Uri?) -> Unit)? = null

    /**
     * registerForActivityResult has to run before the activity is started, so both launchers are
     * created as properties rather than inside request or pickImage.
     */
    private val launcher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val callback = pending
        // Clearing the slot before invoking keeps a callback from firing twice and lets it start a
        // new request without that request being wiped.
        pending = null
        callback?.invoke(result)
    }

    private val picker: ActivityResultLauncher<PickVisualMediaRequest> = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        val callback = pendingPick
        pendingPick = null
        callback?.invoke(uri)
    }

    override fun request(permissions: Array<String>, done: (Map<String, Boolean>) -> Unit) {
        pending = done
        launcher.launch(permissions)
    }

    override fun pickImage(done: (Uri?) -> Unit) {
        pendingPick = done
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        tiny.host.requester = this
        // The launch intent may carry an event id, for example one built by the openEvent lambda
        // in TinyApplication.
        handle(intent)

        setContent {
            App(ui = tiny.ui, nav = tiny.nav)
        }
    }

    /**
     * An intent delivered to an already running instance is routed the same way, so an event id
     * still opens its detail screen.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        // 每次回到前台补扫一遍截图
        tiny.scanner.scanAsync()
        tiny.ui.resume()
    }

    override fun onDestroy() {
        // 只摘自己的，新实例可能已经登记过了，不能把它清掉
        if (tiny.host.requester === this) tiny.host.requester = null
        super.onDestroy()
    }

    private fun handle(intent: Intent?) {
        // Intents without the extra are ignored; tiny.openEvent resets navigation to Home and then
        // pushes the detail screen.
        val id = intent?.getStringExtra(EXTRA_EVENT) ?: return
        tiny.openEvent(id)
    }

    companion object {
        const val EXTRA_EVENT = "event_id"
    }
}
