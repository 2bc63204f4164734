/*
 * Feeds screenshots into the core's ingest calls, from two kinds of asset ids: "share:" ids point
 * at files the core keeps, and "ms:" ids carry a MediaStore image id. scan and reprocessAsync both
 * hold the same mutex, so a reprocess never overlaps a scan. A scan runs maintenance and voice
 * retries, then pending shared files, then pending and new library screenshots. Each library image
 * is copied into a cache file, ingested from that path, then deleted.
 */
package app.pelnotix.android

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import app.pelnotix.core.Assistant
import app.pelnotix.core.android.PelnoTixAndroid
import app.pelnotix.core.model.ScreenshotSource
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Turns MediaStore screenshots into core ingestions. Before that it runs core
 * maintenance, retries pending voice notes and drains pending share-target
 * files. A single mutex serializes scans and reprocessing.
 */
class ScreenshotScanner(private val context: Context, private val core: PelnoTixAndroid) {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope's other jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()

    fun mediaPermission(): String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
        else Manifest.permission.READ_EXTERNAL_STORAGE

    fun hasFullAccess(): Boolean =
        ContextCompat.checkSelfPermission(context, mediaPermission()) == PackageManager.PERMISSION_GRANTED

    /**
     * Checked by its string name; on SDK 34 and up this grant lets a scan go ahead without full
     * media access.
     */
    fun hasPartialAccess(): Boolean =
        Build.VERSION.SDK_INT >= 34 && ContextCompat.checkSelfPermission(
            context, "android.permission.READ_MEDIA_VISUAL_USER_SELECTED",
        ) == PackageManager.PERMISSION_GRANTED

    fun scanAsync(limit: Int = 30, sinceDays: Int? = null) = scope.launch { scan(limit, sinceDays) }

    /** Ingests one asset again; library screenshots are forced through. */
    fun reprocessAsync(assetId: String) = scope.launch {
        lock.withLock {
            if (assetId.startsWith("share:")) {
                val f = core.sharedFile(assetId)
                if (f.exists()) {
                    val outcome = core.ingestShared(assetId, f.path)
                    // A still-pending shared file is kept so a later scan finds it again through
                    // pendingAssetIds.
                    if (!outcome.pending) f.delete()
                }
            } else {
                // An "ms:" id without a numeric tail ends the block with no work.
                val mediaId = assetId.removePrefix("ms:").toLongOrNull() ?: return@withLock
                ingestMedia(mediaId, force = true)
            }
        }
    }

    private suspend fun scan(limit: Int, sinceDays: Int?): Unit = lock.withLock {
        // Wrapped so a failure here or in the voice retry does not stop the scan.
        runCatching { core.maintenance() }
        runCatching { core.voice.retryPending() }

        val pending = core.pendingAssetIds()
        for (id in pending.filter { it.startsWith("share:") }) {
            val f = core.sharedFile(id)
            if (!f.exists()) continue
            val outcome = core.ingestShared(id, f.path)
            if (!outcome.pending) f.delete()
        }

        // Shared files are handled above this check because they need no media permission.
        if (!hasFullAccess() && !hasPartialAccess()) return

        for (id in pending.filter { it.startsWith("ms:") }) {
            id.removePrefix("ms:").toLongOrNull()?.let { ingestMedia(it, force = false) }
        }

        val prefs = context.getSharedPreferences("pelnotix", Context.MODE_PRIVATE)
        // sinceDays wins, then the core's last seen time, then the stored install time, then now;
        // sinceDays = 2 gives now minus 2 * Assistant.DAY.
        val since = sinceDays?.let { System.currentTimeMillis() - it * Assistant.DAY }
            ?: core.lastSeenTakenAt()
            ?: prefs.getLong("installed_at", System.currentTimeMillis())

        val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATE_ADDED)
        val selection = "(${MediaStore.Images.Media.RELATIVE_PATH} LIKE ? OR " +
            "${MediaStore.Images.Media.BUCKET_DISPLAY_NAME} LIKE ?) AND " +
            "${MediaStore.Images.Media.DATE_ADDED} > ?"
        // DATE_ADDED is stored in seconds, so the cutoff is divided by 1000: 5000500 becomes
        // "5000".
        val args = arrayOf("%Screenshot%", "%Screenshot%", (since / 1000).toString())
        val batch = mutableListOf<Pair<Long, Long>>() // id, takenAtMs
        // Ascending order with the limit check in the loop keeps the oldest matches, at most limit
        // of them.
        context.contentResolver.query(
            collection, projection, selection, args, "${MediaStore.Images.Media.DATE_ADDED} ASC",
        )?.use { cursor ->
            while (cursor.moveToNext() && batch.size < limit) {
                // Seconds back to milliseconds: 5000 becomes 5000000.
                batch.add(cursor.getLong(0) to cursor.getLong(1) * 1000L)
            }
        }
        for ((id, takenAt) in batch) ingestMedia(id, force = false, takenAt = takenAt)
    }

    private suspend fun ingestMedia(id: Long, force: Boolean, takenAt: Long = System.currentTimeMillis()) {
        val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
        val tmp = File(context.cacheDir, "shot_$id.img")
        val copied = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(tmp).use { output -> input.copyTo(output) }
            }
        }
        // A failed copy skips this asset with no ingest call.
        if (copied.isFailure) return
        try {
            core.ingest("ms:$id", ScreenshotSource.LIBRARY, takenAt, tmp.path, force = force)
        } finally {
            // Runs even if ingest throws, so the cache copy is not left behind.
            tmp.delete()
        }
    }
}
