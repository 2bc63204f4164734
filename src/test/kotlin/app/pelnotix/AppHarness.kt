package app.pelnotix

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.provider.CalendarContract
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.pelnotix.android.MainActivity
import app.pelnotix.android.TinyApplication
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.android.CalendarProviderStub
import stubs.android.MediaProviderStub
import stubs.server.StubServer
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** The invite code the stub server is seeded with. */
const val SEED = "SEED2345"

/**
 * Does the host's part for a test, as the start example does: a fresh stub server on 127.0.0.1 for each
 * test (the app's server setting points at its port before the app is created), the calendar and media
 * stand-ins registered, and MainActivity launched from a launcher intent.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppHarness {
    companion object {
        /** The server of the running test. */
        lateinit var server: StubServer

        /** The app is pointed at one port for the class (before it is created); each test gets a fresh server there. */
        private var port = 0

        @BeforeClass @JvmStatic
        fun pointTheApp() {
            port = ServerSocket(0).use { it.localPort }
            System.setProperty("pelnotix.server", "http://127.0.0.1:$port")
        }
    }

    /** The stub server's daily limit of model calls. */
    open val dailyLimit = 200

    @get:Rule
    val compose = createEmptyComposeRule()

    val app: TinyApplication get() = ApplicationProvider.getApplicationContext()
    lateinit var calendar: CalendarProviderStub
    lateinit var media: MediaProviderStub

    @Before
    fun host() {
        startServer()
        calendar = Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
        media = Robolectric.setupContentProvider(MediaProviderStub::class.java, MediaStore.AUTHORITY)
    }

    /** A fresh stub server on the class's port: it knows the seed account and no sessions. */
    fun startServer() {
        server = StubServer(port, SEED, dailyLimit).also { it.start() }
    }

    @After
    fun stopServer() = server.stop()

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun grantAll() = grant(
        Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR, Manifest.permission.POST_NOTIFICATIONS,
        Manifest.permission.RECORD_AUDIO,
    )

    fun signIn() = runBlocking { assertNull(app.ui.login(SEED)) }

    /** Launches the app as the launcher does; by default signed in and past onboarding. */
    fun launch(signedIn: Boolean = true, onboarded: Boolean = true, intent: Intent? = null): ActivityScenario<MainActivity> {
        if (signedIn) signIn()
        if (onboarded) app.host.setFlag("onboarded", true)
        val launch = intent ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(app, MainActivity::class.java.name)
        return ActivityScenario.launch<MainActivity>(launch).also { idle() }
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /** Waits (main looper and background work) until [cond] holds. */
    fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) = compose.waitUntil(timeoutMs) {
        shadowOf(Looper.getMainLooper()).idle()
        cond()
    }

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) = waitFor(timeoutMs) {
        compose.onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Waits until background sync has pushed everything and finished its pass. Sync.pull checks for a
     * pending local edit and applies the server copy in two steps, so an edit (or a wipe) landing
     * between them is overwritten; UI tests let sync settle before such a change.
     */
    fun settled() = waitFor { app.core.store.outboxCount() == 0L && !app.core.sync.syncing.value }
}

/** A server on 127.0.0.1 that answers every request with [status], [body] and a model header; keeps the last Authorization. */
class Answering(var status: Int, var body: String = "{}") : AutoCloseable {
    @Volatile var auth: String? = null
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { ex ->
            auth = ex.requestHeaders.getFirst("Authorization")
            ex.requestBody.readBytes()
            ex.responseHeaders.add("x-model", "m1")
            val b = body.toByteArray()
            ex.sendResponseHeaders(status, if (b.isEmpty()) -1 else b.size.toLong())
            ex.responseBody.use { it.write(b) }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${http.address.port}"
    override fun close() = http.stop(0)
}
