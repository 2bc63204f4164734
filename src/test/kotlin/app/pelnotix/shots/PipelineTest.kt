/*
 * Runs Pipeline.process end to end against a real store on an in-memory SQLite database, while
 * OCR, image encoding, the extractor and the calendar are inline fakes. Each fake reads a mutable
 * field (lines, ocrFails, answer) at call time, so a test sets that field before it calls process.
 * Each test registers a screenshot, runs process once or more, and then checks three things: the
 * returned Outcome, the stored status, failReason and retryCount, and, through requests, whether
 * the extractor was reached. The clock reads now, so moving now forward lets a lock expire without
 * any waiting.
 */
package app.pelnotix.shots

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.pelnotix.core.Outcome
import app.pelnotix.core.Pipeline
import app.pelnotix.core.context.StructuredContextRetriever
import app.pelnotix.core.db.TinyDatabase
import app.pelnotix.core.merge.Planned
import app.pelnotix.core.merge.TimeParse
import app.pelnotix.core.model.EventAction
import app.pelnotix.core.model.ExtractRequest
import app.pelnotix.core.model.ExtractResponse
import app.pelnotix.core.model.Op
import app.pelnotix.core.model.ScreenshotSource
import app.pelnotix.core.model.ScreenshotStatus
import app.pelnotix.core.net.ExtractResult
import app.pelnotix.core.net.Extractor
import app.pelnotix.core.ocr.ChatApp
import app.pelnotix.core.ocr.OcrEngine
import app.pelnotix.core.ocr.OcrLine
import app.pelnotix.core.ocr.OcrResult
import app.pelnotix.core.platform.Alarm
import app.pelnotix.core.platform.CalendarEntry
import app.pelnotix.core.platform.CalendarGateway
import app.pelnotix.core.platform.EncodedImage
import app.pelnotix.core.platform.ImagePrep
import app.pelnotix.core.platform.NoContacts
import app.pelnotix.core.platform.NoopNotifier
import app.pelnotix.core.store.Clock
import app.pelnotix.core.store.Store
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The pipeline over a real store, with OCR, model and calendar played by the test. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PipelineTest {
    /**
     * Fake wall time in milliseconds. Tests move it forward, and the clock lambda reads it on
     * every call, so the store and pipeline see the change at once.
     */
    private var now = 1_898_967_600_000L
    private val clock = Clock { now }
    /**
     * A null database name gives an in-memory database, and JUnit builds a new instance for each
     * test, so no test sees another's rows.
     */
    private val store by lazy {
        Store(AndroidSqliteDriver(TinyDatabase.Schema, ApplicationProvider.getApplicationContext(), null), clock)
    }
    /**
     * The first line is centred near the top, so it serves as the title bar and gives the thread
     * key that the busy test locks. The second line is a left bubble and the third a right one.
     */
    private var lines = listOf(
        OcrLine("老同学", 0.4, 0.05, 0.2, 0.03), OcrLine("明天晚上七点一起吃火锅", 0.05, 0.2, 0.6, 0.03),
        OcrLine("好的", 0.8, 0.3, 0.12, 0.03),
    )
    /**
     * When true, recognize throws, and the pipeline reports this as Failed("ocr").
     */
    private var ocrFails = false
    /**
     * Every request that reaches the extractor, in order; an empty list proves the model was never
     * asked.
     */
    private val requests = mutableListOf<ExtractRequest>()
    /**
     * By default the model gives one confident create action.
     */
    private var answer: ExtractResult = ExtractResult.Ok(ExtractResponse("chat", null, listOf(
        EventAction(Op.CREATE, title = "一起吃火锅", start = "2030-03-06T19:00", confidence = 0.9))))

    private val pipeline by lazy {
        Pipeline(
            store,
            object : OcrEngine {
                // The image path is ignored; every shot gets the same lines and chat app.
                override suspend fun recognize(imagePath: String) =
                    if (ocrFails) error("cannot decode image") else OcrResult(lines, ChatApp.WECHAT)
            },
            object : ImagePrep {
                override suspend fun encode(imagePath: String) = EncodedImage("aW1n", emptyList())
                override suspend fun thumbnail(imagePath: String, id: String): String? = null
            },
            object : Extractor {
                // Records the request and returns whatever answer holds at that moment.
                override suspend fun extract(request: ExtractRequest) = answer.also { requests += request }
            },
            StructuredContextRetriever(store, NoContacts, clock),
            object : CalendarGateway {
                // Create always returns the calendar id c1; update and delete report success and
                // fetch finds nothing.
                override suspend fun create(p: Planned, alarms: List<Alarm>, notes: String) = "c1"
                override fun hasAccess() = true
                override suspend fun fetch(calendarId: String): CalendarEntry? = null
                override suspend fun update(calendarId: String, p: Planned, alarms: List<Alarm>, notes: String) = true
                override suspend fun delete(calendarId: String) = true
            },
            NoopNotifier, clock, "d1",
        )
    }

    /**
     * Registers a library screenshot at the current fake time; a test that needs a second shot
     * passes another asset key.
     */
    private fun newShot(asset: String = "ms:1") = pipeline.register(asset, ScreenshotSource.LIBRARY, now)!!.id
    /**
     * The path is fixed because the fakes ignore it.
     */
    private fun process(id: String, force: Boolean = false) = runBlocking { pipeline.process(id, "/shot.png", force) }
    /**
     * Status, fail reason and retry count of the stored row, compared as one triple.
     */
    private fun shot(id: String) = store.screenshot(id)!!.let { Triple(it.status, it.failReason, it.retryCount) }

    @Test
    fun busyThreadQueuesTheShotUntilTheLockExpires() {
        // Another owner holds the lock on the key built from the title line, so the pipeline must
        // wait.
        store.tryLock("thread:wechat:老同学", "another-process", Pipeline.LOCK_TTL)
        val id = newShot()
        assertEquals(Outcome.Busy, process(id))
        // A busy thread leaves the shot queued without using up a retry, and the model is never
        // called.
        assertEquals(Triple(ScreenshotStatus.QUEUED, "busy", 0), shot(id))
        assertTrue(requests.isEmpty())

        // One millisecond past the lock's lifetime, the lock no longer blocks, and the same shot
        // goes through.
        now += Pipeline.LOCK_TTL + 1
        assertTrue(process(id) is Outcome.Added)
        assertEquals(ScreenshotStatus.DONE, shot(id).first)
    }

    @Test
    fun retryableFailureWaitsThenGivesUpOnTheThirdTry() {
        answer = ExtractResult.Failed("server_503", retryable = true)
        val id = newShot()
        // Each retryable failure raises the retry count: 1 after the first call, 2 after the
        // second (unchecked), and on the third the shot is failed with the count at 3.
        assertEquals(Outcome.Waiting("server_503"), process(id))
        assertEquals(Triple(ScreenshotStatus.QUEUED, "server_503", 1), shot(id))
        process(id)
        assertEquals(Outcome.Failed("server_503"), process(id))
        assertEquals(Triple(ScreenshotStatus.FAILED, "server_503", 3), shot(id))
    }

    @Test
    fun refusedRequestFailsAtOnce() {
        answer = ExtractResult.Failed("unauthorized", retryable = false)
        val id = newShot()
        // A non-retryable failure ends the shot after a single attempt, with its count at 1.
        assertEquals(Outcome.Failed("unauthorized"), process(id))
        assertEquals(Triple(ScreenshotStatus.FAILED, "unauthorized", 1), shot(id))
    }

    @Test
    fun quotaWaitsWithoutUsingARetryOrUsage() {
        answer = ExtractResult.QuotaExceeded(null)
        val id = newShot()
        assertEquals(Outcome.Waiting("quota"), process(id))
        // Quota neither raises the retry count nor adds to the day's usage, which is keyed by the
        // local date in Shanghai.
        assertEquals(Triple(ScreenshotStatus.QUEUED, "quota", 0), shot(id))
        assertEquals(0, store.usage(TimeParse.localDate(now, "Asia/Shanghai")))
    }

    @Test
    fun emptyOcrIsSkippedUnlessForced() {
        lines = emptyList()
        val id = newShot()
        // With no OCR text the shot is skipped before any request is built.
        assertEquals(Outcome.Skipped, process(id))
        assertEquals(ScreenshotStatus.SKIPPED, shot(id).first)
        assertTrue(requests.isEmpty())
        // A forced run sends a request even with empty OCR text; a second asset gives a separate
        // shot.
        process(newShot("share:1"), force = true)
        assertEquals(1, requests.size)
    }

    @Test
    fun unreadableImageFailsWithoutRetryAndIsTraced() {
        ocrFails = true
        val id = newShot()
        assertEquals(Outcome.Failed("ocr"), process(id))
        assertEquals(ScreenshotStatus.FAILED, shot(id).first)
        // The first trace entry names the OCR stage and carries the exception's own message.
        assertEquals("读字" to "没能读出文字：cannot decode image", store.trace(id).first().let { it.stage to it.summary })
    }
}
