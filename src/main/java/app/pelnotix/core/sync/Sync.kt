package app.pelnotix.core.sync

import app.pelnotix.core.platform.AudioFiles
import app.pelnotix.core.store.Store
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs one sync pass at a time and exposes whether a pass is in progress through syncing.
 */
class Sync(
    private val store: Store,
    private val client: SyncClient,
    private val files: AudioFiles,
) {
    /**
     * Concurrent run() calls wait on this lock, so two passes never overlap or interleave outbox
     * and cursor writes.
     */
    private val lock = Mutex()
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
    }

    private val _syncing = MutableStateFlow(false)
    val syncing: StateFlow<Boolean> = _syncing.asStateFlow()

    /**
     * One full pass: upload any pending media, push every pending document change, then pull
     * everything new.
     */
    suspend fun run(): SyncReport = lock.withLock {
        _syncing.value = true
        try {
            val mediaUploaded = uploadMedia()
            val (pushed, conflicts) = push()
            val pulled = pull()
            SyncReport(pushed = pushed, conflicts = conflicts, pulled = pulled, uploaded = mediaUploaded)
        } catch (e: CancellationException) {
            // Rethrown so a cancelled caller stops instead of getting an error report.
            throw e
        } catch (e: SyncException) {
            // A sync failure is reported, not thrown.
            SyncReport(error = e.message)
        } finally {
            // Cleared in finally, so the flag drops even after an error or cancellation.
            _syncing.value = false
        }
    }

    /** Upload the bytes of every entry whose media has not been uploaded yet. */
    private suspend fun uploadMedia(): Int {
        var count = 0
        for (entry in store.entriesWithLocalMediaToUpload()) {
            val local = entry.mediaPath ?: continue
            // An unreadable file is skipped and not counted, and no media key is recorded for it.
            val bytes = runCatching { files.readBytes(local) }.getOrNull() ?: continue
            // The upload name comes from the entry id; entry 42 becomes "m_42".
            val mediaKey = client.uploadMedia("m_${entry.id}", bytes)
            store.setEntryMediaKey(entry.id, mediaKey)
            count++
        }
        return count
    }

    /** Push the outbox batch by batch until it is empty or a batch changes nothing. */
    private suspend fun push(): Pair<Int, Int> {
        var applied = 0
        var conflicts = 0
        while (true) {
            val pending = store.outbox(limit = 200)
            if (pending.isEmpty()) return applied to conflicts

            val changes = pending.mapNotNull { p ->
                if (p.deleted) {
                    Change(key = p.key, base = store.docRev(p.key), body = null, deleted = true)
                } else {
                    val body = store.document(p.key) ?: run {
                        // A pending edit whose document is gone is dropped from the outbox.
                        store.dequeue(p.key, p.updatedAt)
                        return@mapNotNull null
                    }
                    Change(key = p.key, base = store.docRev(p.key), body = body, deleted = false)
                }
            }
            // Dropped items were dequeued, so reading the outbox again gives other items or an
            // empty list.
            if (changes.isEmpty()) continue

            val result = client.push(changes)
            // Each entry is dequeued with the updatedAt that was read here.
            val byKey = pending.associateBy { it.key }

            for (acc in result.applied) {
                store.setDocRev(acc.key, acc.rev)
                byKey[acc.key]?.let { store.dequeue(it.key, it.updatedAt) }
                applied++
            }
            for (c in result.conflicts) {
                // The server's copy wins and replaces the local one.
                store.applyDocument(c.key, c.body.asText(json), c.deleted)
                store.setDocRev(c.key, c.rev)
                byKey[c.key]?.let { store.dequeue(it.key, it.updatedAt) }
                conflicts++
            }

            // A batch that changed nothing ends the pass.
            if (result.applied.isEmpty() && result.conflicts.isEmpty()) return applied to conflicts
        }
    }

    /** Pull documents until the server reports no more changes. */
    private suspend fun pull(): Int {
        var applied = 0
        // A missing or non-numeric cursor restarts from 0.
        var since = store.syncState(CURSOR)?.toLongOrNull() ?: 0L
        var resp = client.pull(since)
        while (true) {
            for (doc in resp.docs) {
                // A document with an unsent local edit keeps its local copy; only the server's
                // rev is recorded.
                val hasPendingEdit = store.outbox(1000).any { it.key == doc.key }
                if (hasPendingEdit) {
                    store.setDocRev(doc.key, doc.rev)
                    continue
                }
                store.applyDocument(doc.key, doc.body.asText(json), doc.deleted)
                store.setDocRev(doc.key, doc.rev)
                applied++
            }
            // The cursor only moves forward; the next page is fetched only when the server
            // names one.
            val nextCursor = resp.next ?: resp.rev
            if (nextCursor > since) {
                since = nextCursor
                store.setSyncState(CURSOR, since.toString())
                if (resp.next != null) resp = client.pull(since) else break
            } else {
                break
            }
        }
        return applied
    }

    companion object {
        const val CURSOR = "cursor"
    }
}
