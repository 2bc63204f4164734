package app.pelnotix.events

import android.content.ContentUris
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.provider.CalendarContract.Events
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.pelnotix.AppHarness
import app.pelnotix.core.db.TinyDatabase
import app.pelnotix.core.store.Clock
import app.pelnotix.core.store.Store
import app.pelnotix.android.WavRecorder
import org.robolectric.shadows.ShadowAudioRecord
import app.pelnotix.SEED
import app.pelnotix.core.Outcome
import app.pelnotix.core.account.AccountClient
import app.pelnotix.core.merge.Planned
import app.pelnotix.core.merge.TimeParse
import app.pelnotix.core.model.Category
import app.pelnotix.core.sync.SyncClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking

const val ZONE = "Asia/Shanghai"

/** [hour]:00 in Shanghai, [days] days from today. */
fun at(days: Long, hour: Int): Long =
    LocalDate.now(ZoneId.of(ZONE)).plusDays(days).atTime(hour, 0).atZone(ZoneId.of(ZONE)).toInstant().toEpochMilli()

fun planned(title: String, start: Long, location: String? = null, evidence: List<String> = emptyList()) =
    Planned(title, Category.OTHER, start, start + 3_600_000L, false, ZONE, location, emptyList(), evidence, 0.95)

/** Creates an event as the pipeline does (calendar row, store row, notification); returns its id. */
fun AppHarness.addEvent(p: Planned, screenshotId: String = "none"): String =
    (runBlocking { app.core.pipeline.create(p, null, screenshotId) } as Outcome.Added).eventId

/** A blank white 360x640 PNG (no text, so the local filter skips it). */
fun png(dir: File, name: String): File {
    val bmp = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawColor(Color.WHITE) }
    return File(dir.apply { mkdirs() }, name).apply { outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
}

/** Title, start, location and deleted flag of a calendar-provider row. */
data class CalRow(val title: String?, val start: Long, val location: String?, val deleted: Int)

fun AppHarness.calendarRow(id: String): CalRow? = app.contentResolver.query(
    ContentUris.withAppendedId(Events.CONTENT_URI, id.toLong()),
    arrayOf(Events.TITLE, Events.DTSTART, Events.EVENT_LOCATION, Events.DELETED), null, null, null,
)?.use { c -> if (c.moveToFirst()) CalRow(c.getString(0), c.getLong(1), c.getString(2), c.getInt(3)) else null }

/** A second device signed in to the same account on the stub server. */
fun AppHarness.otherDevice(): SyncClient {
    val http = HttpClient(OkHttp)
    val token = runBlocking { AccountClient(AppHarness.server.url, http).login(SEED).first }
    return SyncClient(AppHarness.server.url, http) { token }
}

fun day(ms: Long) = TimeParse.localDate(ms, ZONE)

/** A common phone screen, tall enough for the bottom sheets. */
const val PHONE = "w411dp-h891dp"

/** Clicks the node showing [text], scrolled into view when it sits in a scrolling column. */
fun AppHarness.tap(text: String, substring: Boolean = true) {
    val node = compose.onNodeWithText(text, substring = substring, useUnmergedTree = false)
    runCatching { node.performScrollTo() }
    node.performClick()
}

/** Stands in for the microphone: hands out [total] bytes of silence, then nothing (as a paused mic). */
class Mic(private val total: Int) : ShadowAudioRecord.AudioRecordSource {
    @Volatile var fed = 0

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        val n = minOf(sizeInBytes, total - fed)
        if (n <= 0) Thread.sleep(5) else fed += n
        return n.coerceAtLeast(0)
    }

    val done get() = fed == total
}

/** A WAV file of [ms] milliseconds of silence, as WavRecorder writes them. */
fun wav(dir: File, name: String, ms: Long): File {
    val pcm = (ms * 32).toInt()
    return File(dir.apply { mkdirs() }, name).apply { writeBytes(WavRecorder.header(pcm.toLong()) + ByteArray(pcm)) }
}

/** A fresh in-memory database made by TinyDatabase.Schema through the Android driver. */
fun memoryStore(clock: Clock = Clock { System.currentTimeMillis() }) =
    Store(AndroidSqliteDriver(TinyDatabase.Schema, ApplicationProvider.getApplicationContext()), clock)

