/*
 * Wires the Android app together: one SQLite-backed Store and one wall-clock Clock are shared by
 * every component, and one OkHttp-based HttpClient and the same Account go to every server client.
 * Screenshots enter through ingest, which registers the asset or reuses its stored row, then hands
 * it to the Pipeline. ingestShared turns the resulting Outcome into a short receipt for the share
 * entry point. Sync, Assistant and VoiceNotes all read and delete audio through the same
 * path-based AudioFiles. maintenance runs housekeeping against the store, the pipeline and the
 * calendar.
 */
package app.pelnotix.core.android

import android.content.Context
import android.content.Intent

import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import app.pelnotix.core.Assistant
import app.pelnotix.core.Outcome
import app.pelnotix.core.Pipeline
import app.pelnotix.core.VoiceNotes
import app.pelnotix.core.account.Account
import app.pelnotix.core.account.AccountClient
import app.pelnotix.core.context.StructuredContextRetriever
import app.pelnotix.core.db.TinyDatabase
import app.pelnotix.core.model.ScreenshotSource
import app.pelnotix.core.model.ScreenshotStatus
import app.pelnotix.core.net.HttpExtractor
import app.pelnotix.core.net.HttpUnderstandClient
import app.pelnotix.core.net.HttpVoiceClient
import app.pelnotix.core.platform.AudioFiles
import app.pelnotix.core.platform.NoContacts
import app.pelnotix.core.store.Clock
import app.pelnotix.core.store.Store
import app.pelnotix.core.sync.Sync
import app.pelnotix.core.sync.SyncClient

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

import java.io.File

/**
 * 安卓端的装配：把存储、网络、账号、流水线、同步、助手和语音笔记拼到一起。
 */
class PelnoTixAndroid(
    context: Context,
    serverUrl: String,
    deviceId: String,
    accountUrl: String,
    openEvent: (String) -> Intent,
) {
    /**
     * The application context is held rather than the passed one, so this object does not keep an
     * Activity alive.
     */
    private val appContext = context.applicationContext
    val clock = Clock { System.currentTimeMillis() }

    /**
     * The database file name is fixed, so every instance built in one app opens the same database.
     */
    val store = Store(AndroidSqliteDriver(TinyDatabase.Schema, appContext, "tiny.db"), clock)

    val thumbDir: File = File(appContext.filesDir, "thumbs")
    /**
     * mkdirs runs once at construction, so files from sharedFile can be written without creating
     * the folder first.
     */
    val sharedDir = File(appContext.filesDir, "shared").apply { mkdirs() }
    val voiceDir = File(appContext.filesDir, "voice").apply { mkdirs() }

    /**
     * A single client serves the account, extraction, sync, understanding and voice requests.
     */
    private val http = HttpClient(OkHttp)
    val account = Account(AccountClient(accountUrl, http), AndroidSecrets(appContext))

    val pipeline: Pipeline = Pipeline(
        store = store,
        ocr = MlKitOcr(),
        images = AndroidImagePrep(thumbDir),
        extractor = HttpExtractor(serverUrl, http, account),
        context = StructuredContextRetriever(store, NoContacts, clock),
        calendar = AndroidCalendar(appContext),
        notifier = AndroidNotifier(appContext, openEvent),
        clock = clock,
        deviceId = deviceId,
        processLabel = "安卓 App",
    )

    /**
     * Paths are plain filesystem paths. Delete ignores the result, so a missing file is not
     * reported.
     */
    private val files = object : AudioFiles {
        override suspend fun readBytes(path: String) = File(path).readBytes()
        override fun delete(path: String) { File(path).delete() }
    }

    val sync = Sync(store, SyncClient(serverUrl, http, account), files)

    /**
     * The Assistant is only constructed on first access, not when this object is built.
     */
    val assistant: Assistant by lazy {
        Assistant(store, HttpUnderstandClient(serverUrl, http, account), pipeline, files, clock)
    }

    val voice = VoiceNotes(store, HttpVoiceClient(serverUrl, http, account), files, clock, deviceId)

    /**
     * 一张新入库的截图走完流水线，或告诉调用方"这张我们不碰"。
     */
    suspend fun ingest(
        assetId: String,
        source: ScreenshotSource,
        takenAtMs: Long,
        imagePath: String,
        /** 为 true 时跳过"已经处理过"的检查 */
        force: Boolean,
    ): Outcome {
        // When register returns null, the asset is taken to be stored already and its row is
        // fetched. The !! throws if no row exists.
        val shot = pipeline.register(assetId, source, takenAtMs)
            ?: store.screenshotByAsset(assetId)!!
        // Without force, only NEW, QUEUED or PROCESSING shots go on. Any other status returns at
        // once, so a repeated ingest of a finished asset does no work.
        if (!force && shot.status !in setOf(ScreenshotStatus.NEW, ScreenshotStatus.QUEUED, ScreenshotStatus.PROCESSING))
            return Outcome.NothingFound                 // 已处理过：幂等，直接说没处理
        return pipeline.process(shot.id, imagePath, force)
    }

    /**
     * 分享进来的一张截图，处理后给入口一个简单的回执。
     */
    suspend fun ingestShared(assetId: String, imagePath: String): ShareResult =
        // 分享是用户主动发起的，总是 force 处理
        when (val o = ingest(assetId, ScreenshotSource.SHARE, clock.nowMs(), imagePath, force = true)) {
            is Outcome.Added -> ShareResult("已记下", o.text, added = true)
            is Outcome.Updated -> ShareResult("已改好", o.text, added = true)
            is Outcome.Review -> ShareResult("放进收纳袋了", o.note, added = false)
            // Both outcomes give the same "no schedule found" receipt.
            Outcome.Skipped, Outcome.NothingFound ->
                ShareResult("没找到日程", "这张截图里没看到时间和约定", added = false)
            // Busy and Waiting are the only outcomes marked pending. For Waiting, the reason
            // "quota" gets the daily-limit text and any other reason gets the offline text.
            Outcome.Busy ->
                // 同一段对话的截图还在排队
                ShareResult("正在处理", "同一段对话的截图排着队，稍后会自动完成", added = false, pending = true)
            is Outcome.Waiting -> ShareResult(
                "还在路上",
                if (o.reason == "quota") "今天看满了，明天零点接着看" else "没连上网，会自己再试",
                added = false, pending = true,
            )
            is Outcome.Failed -> ShareResult("没看成", "这张图没能识别，可以在 App 里再试一次", false)
        }

    /** 还在等处理（NEW / QUEUED）的截图的 assetId */
    fun pendingAssetIds(): List<String> =
        store.screenshots(ScreenshotStatus.NEW, ScreenshotStatus.QUEUED).map { it.assetId }

    /** 已入库截图里最新的拍摄时间 */
    fun lastSeenTakenAt(): Long? = store.latestTakenAt()

    /** 分享文件的存放位置：assetId 里的 ":" 换成下划线 */
    fun sharedFile(assetId: String): File =
        File(sharedDir, assetId.replace(':', '_') + ".img")

    /** 维护：补索引、捞回卡住的、对表日历、清留存。 */
    suspend fun maintenance() {
        store.reindexIfEmpty()
        // 180_000 ms is three minutes, the age passed to requeueStale for stuck work.
        store.requeueStale(180_000L)
        pipeline.syncWithCalendar()
        // 对话记录只保留 14 天
        store.purgeLinesBefore(clock.nowMs() - 14 * Assistant.DAY)
    }
}
