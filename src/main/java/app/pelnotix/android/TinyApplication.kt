/*
 * Builds the process-wide object graph once and exposes it to any Context through the tiny
 * extension. onCreate records the first-launch time and a persistent device id in shared
 * preferences, then creates the core, the scanner and host on top of it, and finally the UI from
 * the core's components. The lateinit properties are set only there, so reading them earlier
 * throws. nav exists from construction and is shared by the UI and openEvent.
 */
package app.pelnotix.android

import android.app.Application
import android.content.Context
import android.content.Intent
import app.pelnotix.core.android.PelnoTixAndroid
import app.pelnotix.ui.Navigator
import app.pelnotix.ui.Screen
import app.pelnotix.ui.TinyUi
import java.util.UUID

/** 取应用级单例。 */
val Context.tiny: TinyApplication get() = applicationContext as TinyApplication

class TinyApplication : Application() {
    lateinit var core: PelnoTixAndroid
        private set
    lateinit var host: AndroidHost
        private set
    lateinit var scanner: ScreenshotScanner
        private set

    val nav = Navigator(Screen.Home)
    lateinit var ui: TinyUi
        private set

    override fun onCreate() {
        super.onCreate()

        val prefs = getSharedPreferences("pelnotix", MODE_PRIVATE)
        // The contains check keeps the first recorded time; later launches never overwrite it.
        if (!prefs.contains("installed_at")) {
            prefs.edit().putLong("installed_at", System.currentTimeMillis()).apply()
        }

        // 设备号只生成一次，存在本地
        val deviceId = prefs.getString("device_id", null) ?: UUID.randomUUID().toString()
            .also { prefs.edit().putString("device_id", it).apply() }

        // -Dpelnotix.server=URL points both the model server and accounts at another server.
        val server = System.getProperty("pelnotix.server")
        // When the system property is absent, each URL falls back to its own BuildConfig value.
        core = PelnoTixAndroid(
            context = this,
            serverUrl = server ?: BuildConfig.SERVER_URL,
            deviceId = deviceId,
            accountUrl = server ?: BuildConfig.ACCOUNT_URL,
            openEvent = { eventId ->
                // 打开 MainActivity，由它处理 event_id
                Intent(this, MainActivity::class.java)
                    .putExtra(MainActivity.EXTRA_EVENT, eventId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
        )
        // The order matters: the scanner needs the core, the host needs the scanner, and the UI
        // needs the host and the core.
        scanner = ScreenshotScanner(this, core)
        host = AndroidHost(this, scanner)

        ui = TinyUi(
            store = core.store,
            pipeline = core.pipeline,
            host = host,
            clock = core.clock,
            voice = core.voice,
            account = core.account,
            sync = core.sync,
            assistant = core.assistant,
        )
    }

    fun openEvent(eventId: String) {
        // The stack is reset to Home before the detail is pushed, so the detail sits directly
        // above Home.
        nav.reset(Screen.Home)
        nav.push(Screen.Detail(eventId))
    }
}
