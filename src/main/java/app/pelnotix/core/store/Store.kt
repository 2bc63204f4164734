/*
 * Stores captured screenshots, voice notes, conversation threads, calendar events, inbox
 * decisions, entries, items and journals in a SQLDelight database, and converts each row to and
 * from its model type, with lists and nested objects kept as JSON text. Screenshot and voice-note
 * writes are copied into a unified entries ledger under the same id, and event and inbox writes
 * into an items ledger. Local writes to entries, items, events and journals call touch, which
 * queues a document key such as "entry/<id>" or "journal/<day>" in an outbox. document renders the
 * body behind a key for upload, and applyDocument writes incoming bodies without queueing them
 * again. Reads come either as one-shot lists or as Flows that re-run when their tables change, and
 * the injected clock supplies every timestamp.
 */
package app.pelnotix.core.store

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import app.pelnotix.core.Assistant
import app.pelnotix.core.db.Event
import app.pelnotix.core.db.Inbox_item
import app.pelnotix.core.db.Screenshot
import app.pelnotix.core.db.TinyDatabase
import app.pelnotix.core.db.Voice_note
import app.pelnotix.core.model.Category
import app.pelnotix.core.model.DecisionSpec
import app.pelnotix.core.model.Entry
import app.pelnotix.core.model.EntryKind
import app.pelnotix.core.model.EntrySource
import app.pelnotix.core.model.EntryStatus
import app.pelnotix.core.model.EventAction
import app.pelnotix.core.model.EventSnapshot
import app.pelnotix.core.model.EventStatus
import app.pelnotix.core.model.HistoryEntry
import app.pelnotix.core.model.InboxEntry
import app.pelnotix.core.model.InboxReason
import app.pelnotix.core.model.Item
import app.pelnotix.core.model.ItemKind
import app.pelnotix.core.model.Journal
import app.pelnotix.core.model.MediaMeta
import app.pelnotix.core.model.ScreenshotSource
import app.pelnotix.core.model.ScreenshotStatus
import app.pelnotix.core.model.TinyEvent
import app.pelnotix.core.model.TraceStep
import app.pelnotix.core.model.VoiceNote
import app.pelnotix.core.model.VoiceStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The on-device store. JSON fields are kept as text columns and marshalled
 * here; every local write enqueues its document key in the outbox for sync.
 */
class Store(
    driver: SqlDriver,
    private val clock: Clock,
) {
    /**
     * Database built from the injected driver; every read and write below goes through q, the
     * generated queries object.
     */
    private val db = TinyDatabase(driver)
    private val q = db.tinyQueries

    /**
     * Runs body inside one SQLDelight transaction and returns its result; an exception thrown from
     * body rolls the whole transaction back. No method in Store opens a transaction itself, so a
     * caller that needs a write, its ledger copy and its outbox entry to land together must wrap
     * the calls here.
     */
    fun <T> transaction(body: () -> T): T = db.transactionWithResult { body() }

    // ---- screenshot lifecycle -------------------------------------------

    /** Insert a new captured screenshot. Returns null if this asset was ingested already (dedupe). */
    fun addScreenshot(assetId: String, source: ScreenshotSource, takenAt: Long): ScreenshotRecord? {
        // One timestamp serves as both created and updated time for the screenshot row and for its
        // entry.
        val now = clock.nowMs()
        // This fresh id is also the entry id and the legacy screenshot id, which is how setStatus,
        // setAnalysis and incrementRetry later reach both rows with a single id.
        val id = newId()
        q.insertScreenshot(
            id,
            assetId,
            source.db,
            takenAt,
            ScreenshotStatus.NEW.db,
            now,
            now,
        )
        // Also mirror into the entries ledger.
        val entry = q.screenshotByAsset(assetId).executeAsOne()
        // Duplicates are detected after the insert by reading back the row for this asset. If that
        // row's id is not the one just generated, an earlier capture owns the asset, so no entry
        // is created and null is returned. For example, a second call for an asset already stored
        // under id "a1" reads back row "a1" and returns null.
        if (entry.id != id) return null // asset_id already taken
        // The entry starts PENDING, takes its capture time from takenAt, maps the screenshot
        // source through entrySource, and keeps the asset id inside MediaMeta.
        putEntry(
            Entry(
                id = id,
                kind = EntryKind.IMAGE,
                source = source.entrySource,
                capturedAt = takenAt,
                status = EntryStatus.PENDING,
                media = MediaMeta(assetId = assetId),
                createdAt = now,
                updatedAt = now,
            ),
            legacyScreenshotId = id,
        )
        // Returns the row as read back from the database rather than a record built from the
        // arguments.
        return entry.toRecord()
    }

    fun screenshot(id: String): ScreenshotRecord? = q.screenshotById(id).executeAsOneOrNull()?.toRecord()

    fun screenshotByAsset(assetId: String): ScreenshotRecord? =
        q.screenshotByAsset(assetId).executeAsOneOrNull()?.toRecord()

    /**
     * Each status is converted to its db code and the codes go to the query as one list, so
     * several statuses can be requested in one call.
     */
    fun screenshots(vararg status: ScreenshotStatus): List<ScreenshotRecord> =
        q.screenshotsByStatus(status.map { it.db }).executeAsList().map { it.toRecord() }

    /**
     * The flow re-runs the query on Dispatchers.IO each time SQLDelight reports a change to the
     * tables it reads, then maps the rows to records.
     */
    fun screenshotsFlow(vararg status: ScreenshotStatus): Flow<List<ScreenshotRecord>> =
        q.screenshotsByStatus(status.map { it.db })
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toRecord() } }

    fun recentScreenshotsFlow(limit: Int): Flow<List<ScreenshotRecord>> =
        q.recentScreenshots(limit.toLong())
            .asFlow()
            .mapToList(Dispatchers.IO)
            .map { rows -> rows.map { it.toRecord() } }

    fun recentScreenshotsOnce(limit: Int = 100): List<ScreenshotRecord> =
        q.recentScreenshots(limit.toLong()).executeAsList().map { it.toRecord() }

    fun eventsForScreenshot(id: String): List<TinyEvent> =
        q.eventsForScreenshot(id).executeAsList().map { it.toDomain() }

    fun inboxForScreenshot(id: String): List<InboxEntry> =
        q.inboxForScreenshot(id).executeAsList().map { it.toDomain() }

    /**
     * MAX over an empty table is null, so this returns null when no screenshot has been stored.
     */
    fun latestTakenAt(): Long? = q.latestScreenshotTakenAt().executeAsOne().MAX

    /**
     * Updates the screenshot row and the entry with the same id in two separate writes, then
     * queues only the entry for sync; the screenshot table itself is never queued.
     */
    fun setStatus(id: String, status: ScreenshotStatus, reason: String? = null) {
        val now = clock.nowMs()
        q.updateScreenshotStatus(status.db, reason, now, id)
        // keep the generic entries ledger in step
        q.setEntryStatus(status.entryStatus.db, reason, now, id)
        touch("entry/$id")
    }

    /**
     * Writes the OCR text, thread key and thumbnail to the screenshot, then copies them into the
     * entry. The text becomes rawText, the thumbnail becomes mediaPath, and threadKey goes into
     * the media JSON and, looked up through thread(), into threadId.
     */
    fun setAnalysis(id: String, ocrText: String, threadKey: String?, thumbnailPath: String?) {
        val now = clock.nowMs()
        q.updateScreenshotAnalysis(ocrText, threadKey, thumbnailPath, now, id)
        // mirror into the unified entry ledger
        val ent = entry(id)
        // Existing media fields such as assetId are kept and only threadKey is replaced. A
        // missing entry starts from an empty MediaMeta.
        val meta = (ent?.media ?: MediaMeta()).copy(threadKey = threadKey)
        // threadId is null when threadKey is null or when no thread has that key yet, so the entry
        // is linked only if the thread was upserted before this call.
        q.setEntryProcessed(
            rawText = ocrText,
            mediaPath = thumbnailPath,
            mediaJson = encodeMeta(meta),
            threadId = threadKey?.let { thread(it)?.id },
            now = now,
            id = id,
        )
        touch("entry/$id")
    }

    /**
     * Dismisses the screenshot row, passing the current time twice, then deletes the entry, which
     * also deletes its items and queues each of them as a deletion.
     */
    fun dismissScreenshot(id: String) {
        val now = clock.nowMs()
        q.dismissScreenshot(now, now, id)
        deleteEntry(id)
    }

    /**
     * Passes now and a cutoff of now minus olderThanMs; for example, olderThanMs 600000 at now
     * 1000000 gives a cutoff of 400000. Nothing is queued for sync, and the entries ledger is left
     * as it is.
     */
    fun requeueStale(olderThanMs: Long) {
        val now = clock.nowMs()
        q.requeueStale(now, now - olderThanMs)
    }

    /**
     * Increments the retry counter on both the screenshot and its entry; neither change is queued
     * for sync.
     */
    fun incrementRetry(id: String) {
        q.incrementRetry(clock.nowMs(), id)
        q.incrementEntryRetry(clock.nowMs(), id)
    }

    /**
     * Builds a map from status to count out of the grouped rows; a status with no rows is absent
     * from the map rather than mapped to zero.
     */
    fun statusCountsSince(since: Long): Map<ScreenshotStatus, Int> =
        q.countScreenshotsSince(since).executeAsList().associate {
            ScreenshotStatus.of(it.status) to it.COUNT.toInt()
        }

    // ---- threads --------------------------------------------------------

    fun thread(key: String): ThreadRecord? = q.threadByKey(key).executeAsOneOrNull()?.toRecord()

    fun threadsByTitle(title: String): List<ThreadRecord> =
        q.threadsByTitle(title).executeAsList().map { it.toRecord() }

    fun threadById(id: String): ThreadRecord? = q.threadById(id).executeAsOneOrNull()?.toRecord()

    /**
     * Passes a fresh id on every call, then reads the thread back by key, so the returned record
     * reflects the stored row and its id need not be the one just generated. The !! throws if no
     * row exists for the key after the upsert.
     */
    fun upsertThread(key: String, app: String, title: String, summary: String): ThreadRecord {
        q.upsertThread(newId(), key, app, title, summary, clock.nowMs())
        return thread(key)!!
    }

    /**
     * Each line gets a sort key of now plus its index, so a batch keeps its order even though
     * every line shares one creation time. For example, three lines at now 5000 get keys 5000,
     * 5001 and 5002. After the inserts, trimLines is called with the thread id and keep.
     */
    fun addLines(threadId: String, lines: List<Pair<String, String>>, keep: Int) {
        val now = clock.nowMs()
        lines.forEachIndexed { i, (side, text) ->
            q.insertLine(newId(), threadId, side, text, now + i, now)
        }
        q.trimLines(threadId, threadId, keep.toLong())
    }

    /**
     * Reverses the order in which the query returns rows, then pairs each side with its text.
     */
    fun recentLines(threadId: String, limit: Int): List<Pair<String, String>> =
        q.recentLines(threadId, limit.toLong()).executeAsList().reversed()
            .map { it.side to it.text }

    /**
     * Returns what the query call returns; nothing is queued for sync.
     */
    fun purgeLinesBefore(cutoff: Long) = q.purgeLinesBefore(cutoff)

    // ---- events ---------------------------------------------------------

    fun insertEvent(e: TinyEvent) {
        q.insertEvent(
            e.id,
            e.calendarId,
            e.threadId,
            e.screenshotId,
            e.title,
            e.category.name,
            e.startAt,
            e.endAt,
            if (e.allDay) 1L else 0L,
            e.timezone,
            e.location,
            encode(e.people),
            encode(e.evidence),
            e.confidence,
            e.status.db,
            encode(e.lockedFields.toList()),
            e.snapshot?.let { json.encodeToString(EventSnapshot.serializer(), it) },
            json.encodeToString(historyList, e.history),
            e.createdAt,
            e.updatedAt,
        )
        // The event is queued before any item is created; putItem then queues the item under its
        // own key.
        touch("event/${e.id}")
        // mirror into the items ledger when the event belongs to an entry
        if (e.screenshotId != null && entry(e.screenshotId) != null &&
            q.itemByEvent(e.id).executeAsOneOrNull() == null
        ) {
            // An item with id "ev_" plus the event id is created only when the event names a
            // screenshot that has an entry and no item is linked to this event yet, so inserting
            // the same event twice does not add a second item. For example, event "e9" tied to
            // entry "s1" yields item "ev_e9" under "s1".
            putItem(
                Item(
                    id = "ev_${e.id}",
                    entryId = e.screenshotId,
                    kind = ItemKind.EVENT,
                    text = e.title,
                    detail = e.location ?: "",
                    dueAt = e.startAt,
                    eventId = e.id,
                    createdAt = e.createdAt,
                    updatedAt = e.updatedAt,
                ),
            )
        }
    }

    /**
     * Overwrites the event's mutable columns from e and stamps the update time from the clock, not
     * from e.updatedAt; the thread and screenshot links and createdAt are not passed.
     */
    fun updateEvent(e: TinyEvent) {
        val now = clock.nowMs()
        q.updateEvent(
            e.title,
            e.category.name,
            e.startAt,
            e.endAt,
            if (e.allDay) 1L else 0L,
            e.timezone,
            e.location,
            encode(e.people),
            encode(e.evidence),
            e.confidence,
            e.status.db,
            encode(e.lockedFields.toList()),
            e.snapshot?.let { json.encodeToString(EventSnapshot.serializer(), it) },
            json.encodeToString(historyList, e.history),
            e.calendarId,
            now,
            e.id,
        )
        // After queueing the event, any item linked to it is refreshed with the new title,
        // location and start time and queued too; an event with no linked item changes nothing
        // further.
        touch("event/${e.id}")
        // keep the unified items row in step
        q.itemByEvent(e.id).executeAsOneOrNull()?.toDomain()?.let { linked ->
            putItem(
                linked.copy(
                    text = e.title,
                    detail = e.location ?: "",
                    dueAt = e.startAt,
                    dismissedAt = if (e.status == EventStatus.ACTIVE) {
                        // An active event clears the item's dismissal, so the item shows as open
                        // again.
                        null
                    } else {
                        // An event that is not active keeps an earlier dismissal time if there is
                        // one and otherwise dismisses now. For example, an item dismissed at 700
                        // stays at 700, while an undismissed item takes the current time.
                        linked.dismissedAt ?: now
                    },
                    updatedAt = now,
                ),
            )
        }
    }

    fun event(id: String): TinyEvent? = q.eventById(id).executeAsOneOrNull()?.toDomain()

    fun eventsByThread(threadId: String, limit: Int): List<TinyEvent> =
        q.eventsByThread(threadId, limit.toLong()).executeAsList().map { it.toDomain() }

    fun eventsStartingBetween(from: Long, to: Long, limit: Int): List<TinyEvent> =
        q.eventsStartingBetween(from, to, limit.toLong()).executeAsList().map { it.toDomain() }

    fun eventsUpdatedSince(since: Long, limit: Int): List<TinyEvent> =
        q.eventsUpdatedSince(since, limit.toLong()).executeAsList().map { it.toDomain() }

    /**
     * Drops rows whose calendarId is null after the query, so every returned event carries a
     * calendar id.
     */
    fun activeEventsWithCalendarId(): List<TinyEvent> =
        q.activeEventsWithCalendarId().executeAsList().map { it.toDomain() }.filter { it.calendarId != null }

    /**
     * The default is evaluated on each call: twelve hours before now.
     */
    fun upcomingEventsOnce(from: Long = clock.nowMs() - 12 * Assistant.HOUR): List<TinyEvent> =
        q.upcomingEvents(from).executeAsList().map { it.toDomain() }

    fun eventsFromFlow(from: Long): Flow<List<TinyEvent>> =
        q.eventsFrom(from).asFlow().mapToList(Dispatchers.IO).map { rows -> rows.map { it.toDomain() } }

    /**
     * Uses the same query as upcomingEventsOnce, but from is fixed by the caller when the flow is
     * built.
     */
    fun upcomingEventsFlow(from: Long): Flow<List<TinyEvent>> =
        q.upcomingEvents(from).asFlow().mapToList(Dispatchers.IO).map { rows -> rows.map { it.toDomain() } }

    // ---- inbox ----------------------------------------------------------

    fun addInbox(eventId: String?, screenshotId: String, reason: InboxReason, action: EventAction, note: String, ttlMs: Long): String {
        // The expiry written is now plus ttlMs; for example, a ttl of 86400000 at now 1000 gives
        // 86401000.
        val now = clock.nowMs()
        // The inbox row and its item share this id, which lets resolveInbox find the item by the
        // inbox id.
        val id = newId()
        q.insertInbox(id, eventId, screenshotId, reason.db, json.encodeToString(EventAction.serializer(), action), note, now + ttlMs, now, now)
        // mirror into the unified items ledger as a needs-a-decision event
        if (entry(screenshotId) != null) {
            // The item is created only when the screenshot has an entry. It is flagged as needing
            // a decision, takes the action title or falls back to the note when the title is
            // blank, and uses the note as its question.
            putItem(
                Item(
                    id = id,
                    entryId = screenshotId,
                    kind = ItemKind.EVENT,
                    text = action.title.ifBlank { note },
                    detail = note,
                    eventId = eventId,
                    needsDecision = true,
                    decision = DecisionSpec(question = note),
                    createdAt = now,
                    updatedAt = now,
                ),
            )
        }
        // Returns the inbox id whether or not an item was created.
        return id
    }

    fun inbox(id: String): InboxEntry? = q.inboxById(id).executeAsOneOrNull()?.toDomain()

    /**
     * Passes the current time to the query on each call.
     */
    fun openInbox(): List<InboxEntry> = q.openInbox(clock.nowMs()).executeAsList().map { it.toDomain() }

    /**
     * The time is read once, when the flow is built, so every later emission uses that same
     * instant even as the clock moves on.
     */
    fun openInboxFlow(): Flow<List<InboxEntry>> =
        q.openInbox(clock.nowMs()).asFlow().mapToList(Dispatchers.IO).map { rows -> rows.map { it.toDomain() } }

    fun resolveInbox(id: String) {
        val now = clock.nowMs()
        q.resolveInbox(now, id)
        // Dismisses the shared-id item only while it is still open; an item already done or
        // dismissed keeps its earlier times and is not queued again.
        item(id)?.takeIf { it.open }?.let { putItem(it.copy(dismissedAt = now, updatedAt = now)) }
    }

    fun reject(fingerprint: String) {
        val now = clock.nowMs()
        // Stores the fingerprint with a fresh id and the current time in two columns; nothing is
        // queued for sync.
        q.insertRejection(newId(), fingerprint, now, now)
    }

    /**
     * True when the count is above zero, so one or several stored rejections for the fingerprint
     * give the same answer.
     */
    fun isRejected(fingerprint: String): Boolean = q.rejectionExists(fingerprint).executeAsOne() > 0L

    // ---- aliases --------------------------------------------------------

    fun upsertAlias(alias: String, contactId: String?, name: String, source: String) =
        q.upsertAlias(newId(), alias, contactId, name, source, clock.nowMs())

    /**
     * When several rows share an alias, associate keeps the name from the last row returned.
     */
    fun aliases(): Map<String, String> =
        q.allAliases().executeAsList().associate { it.alias to it.name }

    // ---- usage ----------------------------------------------------------

    fun usage(day: String): Int = q.usageForDay(day).executeAsOneOrNull()?.toInt() ?: 0

    /**
     * usage reads 0 for a day with no row; incrementUsage passes the day straight to the query.
     */
    fun incrementUsage(day: String) = q.incrementUsage(day)

    // ---- lock -----------------------------------------------------------

    fun tryLock(name: String, owner: String, ttlMs: Long): Boolean {
        // Tries to take the lock with an expiry of now plus ttlMs, then reads the owner back.
        // Success means the stored owner equals this owner, so a lock this owner already held also
        // returns true.
        val now = clock.nowMs()
        q.tryAcquireLock(name, owner, now + ttlMs, now)
        return q.lockOwner(name).executeAsOneOrNull() == owner
    }

    /**
     * Release passes both name and owner to the query.
     */
    fun unlock(name: String, owner: String) = q.releaseLock(name, owner)

    // ---- search ---------------------------------------------------------

    fun index(refType: String, refId: String, text: String) {
        // Existing index rows for this reference are removed first, so indexing again replaces the
        // text instead of adding to it.
        q.unindex(refType, refId)
        val src = SearchTokenizer.indexText(text)
        // When tokenizing leaves only blank text, nothing is indexed and the reference has no rows
        // at all.
        if (src.isNotBlank()) q.indexContent(refType, refId, src)
    }

    fun reindexIfEmpty() {
        // Rebuilds only when the index is empty; a single existing row skips the whole rebuild.
        if (q.indexSize().executeAsOne() > 0L) return
        // Threads are indexed by title followed by summary.
        q.allThreads().executeAsList().forEach { index("thread", it.id, "${it.title} ${it.summary}") }
        // upcomingEvents(0) takes time zero as its lower bound. Each event is indexed by its
        // title, its location (empty when null) and its people joined with spaces.
        q.upcomingEvents(0).executeAsList().map { it.toDomain() }.forEach {
            index("event", it.id, "${it.title} ${it.location.orEmpty()} ${it.people.joinToString(" ")}")
        }
    }

    fun search(text: String, limit: Int): List<Pair<String, String>> {
        // When the tokenizer gives no match expression, an empty list is returned without
        // querying.
        val match = SearchTokenizer.query(text) ?: return emptyList()
        // Rows missing ref_type or ref_id are dropped; the rest become type and id pairs, such as
        // "event" with an event id, matching what index stored.
        return q.search(match, limit.toLong()).executeAsList().mapNotNull { row ->
            val t = row.ref_type ?: return@mapNotNull null
            val i = row.ref_id ?: return@mapNotNull null
            t to i
        }
    }

    // ---- trace ----------------------------------------------------------

    fun trace(screenshotId: String): List<TraceStep> =
        q.traceFor(screenshotId).executeAsOneOrNull()?.let {
            // A missing trace and trace JSON that fails to decode both give an empty list.
            runCatching { json.decodeFromString(traceList, it) }.getOrNull()
        } ?: emptyList()

    fun appendTrace(screenshotId: String, steps: List<TraceStep>) {
        // An empty batch returns early without rewriting the stored trace.
        if (steps.isEmpty()) return
        // Keeps only the newest 60 steps; for example, 55 stored plus 10 new makes 65, and the 5
        // oldest are dropped. When the stored trace cannot be decoded, it is replaced by the new
        // steps alone.
        val merged = (trace(screenshotId) + steps).takeLast(60)
        q.saveTrace(screenshotId, json.encodeToString(traceList, merged), clock.nowMs())
    }

    // ---- housekeeping ---------------------------------------------------

    fun wipe() {
        // Calls wipeAll and then wipeTimeline; no outbox entries are made for the removed rows.
        q.wipeAll()
        q.wipeTimeline()
    }

    // ---- voice notes ----------------------------------------------------

    fun addVoiceNote(recordedAt: Long, durationMs: Long, audioPath: String): VoiceNote {
        val now = clock.nowMs()
        val id = newId()
        // The voice note and its AUDIO entry share one id, also kept as legacyVoiceId, so the
        // later voice methods update both rows through that id.
        q.insertVoiceNote(id, recordedAt, durationMs, audioPath, VoiceStatus.PENDING.db, now, now)
        // mirror into the unified entry ledger as kind=audio
        putEntry(
            Entry(
                id = id,
                kind = EntryKind.AUDIO,
                source = EntrySource.VOICE,
                capturedAt = recordedAt,
                status = EntryStatus.PENDING,
                mediaPath = audioPath,
                media = MediaMeta(durationMs = durationMs),
                createdAt = now,
                updatedAt = now,
            ),
            legacyVoiceId = id,
        )
        // Returns the stored row rather than a model built from the arguments.
        return q.voiceNote(id).executeAsOne().toDomain()
    }

    fun voiceNote(id: String): VoiceNote? = q.voiceNote(id).executeAsOneOrNull()?.toDomain()

    fun voiceNotesFlow(): Flow<List<VoiceNote>> =
        q.voiceNotes().asFlow().mapToList(Dispatchers.IO).map { rows -> rows.map { it.toDomain() } }

    fun voiceNotes(status: VoiceStatus): List<VoiceNote> =
        q.voiceNotesByStatus(status.db).executeAsList().map { it.toDomain() }

    /**
     * Updates the voice row, maps the status to an entry status through entryStatus, and then
     * queues the entry.
     */
    fun setVoiceStatus(id: String, status: VoiceStatus, reason: String? = null) {
        val now = clock.nowMs()
        q.setVoiceStatus(status.db, reason, now, id)
        q.setEntryStatus(status.entryStatus.db, reason, now, id)
        touch("entry/$id")
    }

    /**
     * Writes the transcript, title, note and audioPath to both rows and marks the entry DONE with
     * its fail reason cleared.
     */
    fun setVoiceResult(id: String, transcript: String, title: String, note: String, audioPath: String?) {
        val now = clock.nowMs()
        q.setVoiceResult(transcript, title, note, audioPath, now, id)
        q.setEntryResult(title, note, transcript, audioPath, now, id)
        q.setEntryStatus(EntryStatus.DONE.db, null, now, id)
        touch("entry/$id")
    }

    /**
     * Edits both rows; on the entry, the note goes into the summary through setEntryText.
     */
    fun editVoiceNote(id: String, title: String, note: String) {
        val now = clock.nowMs()
        q.editVoiceNote(title, note, now, id)
        q.setEntryText(title, note, now, id)
        touch("entry/$id")
    }

    /**
     * Deletes the voice row, passing the current time twice, then deletes the entry together with
     * its items.
     */
    fun deleteVoiceNote(id: String) {
        val now = clock.nowMs()
        q.deleteVoiceNote(now, now, id)
        deleteEntry(id)
    }

    // ---- unified entries ledger ---------------------------------------

    fun addEntry(
        kind: EntryKind,
        source: EntrySource,
        text: String,
        capturedAt: Long = clock.nowMs(),
        media: MediaMeta = MediaMeta(),
    ): Entry {
        // Builds the entry with a fresh id, status PENDING and the text as rawText; the capturedAt
        // default is read from the clock at the call.
        val now = clock.nowMs()
        val e = Entry(
            id = newId(),
            kind = kind,
            source = source,
            capturedAt = capturedAt,
            status = EntryStatus.PENDING,
            rawText = text,
            media = media,
            createdAt = now,
            updatedAt = now,
        )
        // putEntry queues the entry; the caller gets the built object, not a re-read row.
        putEntry(e)
        return e
    }

    fun entry(id: String): Entry? =
        q.entryById(id).executeAsOneOrNull()?.toDomain()

    fun entriesFlow(limit: Int = 500): Flow<List<Entry>> =
        q.entries(limit.toLong()).asFlow().mapToList(Dispatchers.IO).map { rows -> rows.map { it.toDomain() } }

    fun entries(limit: Int = 500): List<Entry> =
        q.entries(limit.toLong()).executeAsList().map { it.toDomain() }

    fun entries(status: EntryStatus): List<Entry> =
        q.entriesByStatus(status.db).executeAsList().map { it.toDomain() }

    fun entriesBetween(from: Long, to: Long): List<Entry> =
        q.entriesBetween(from, to).executeAsList().map { it.toDomain() }

    /**
     * Changes only the entry, not any screenshot or voice row that shares its id.
     */
    fun setEntryStatus(id: String, status: EntryStatus, reason: String? = null) {
        q.setEntryStatus(status.db, reason, clock.nowMs(), id)
        touch("entry/$id")
    }

    fun setEntryText(id: String, title: String, summary: String) {
        q.setEntryText(title, summary, clock.nowMs(), id)
        touch("entry/$id")
    }

    /**
     * Reads the entry first to keep its current mediaPath; a missing entry passes null.
     */
    fun setEntryResultLocal(id: String, title: String, summary: String, rawText: String) {
        q.setEntryResult(title, summary, rawText, entry(id)?.mediaPath, clock.nowMs(), id)
        touch("entry/$id")
    }

    /**
     * This retry increment is not queued for sync.
     */
    fun incrementEntryRetryLocal(id: String) = q.incrementEntryRetry(clock.nowMs(), id)

    /**
     * say and appliedJson are stored as given, and null is allowed for both.
     */
    fun setEntrySay(id: String, say: String?, appliedJson: String?) {
        q.setEntrySay(say, appliedJson, clock.nowMs(), id)
        touch("entry/$id")
    }

    fun setEntryMediaKey(id: String, key: String) {
        q.setEntryMediaKey(key, clock.nowMs(), id)
        touch("entry/$id")
    }

    /**
     * Each row returned by the upload query is re-read through entry(), and ids that no longer
     * resolve are dropped.
     */
    fun entriesWithLocalMediaToUpload(limit: Int = 20): List<Entry> =
        q.entriesWithLocalMediaToUpload(limit.toLong()).executeAsList().mapNotNull { entry(it.id) }

    /**
     * Marks the entry deleted and queues it as a deletion, then does the same for every item
     * listed under it, each with its own outbox key.
     */
    fun deleteEntry(id: String) {
        val now = clock.nowMs()
        q.deleteEntry(now, now, id)
        touch("entry/$id", deleted = true)
        items(id).forEach { item ->
            q.deleteItem(now, now, item.id)
            touch("item/${item.id}", deleted = true)
        }
    }

    /**
     * Writes the whole entry row through insertEntry. A null mediaPath or legacy id falls back to
     * the value already stored, so a write that leaves them out does not erase them. For example,
     * a server copy that document sent with mediaPath null keeps the local file path.
     */
    fun putEntry(
        e: Entry,
        legacyScreenshotId: String? = null,
        legacyVoiceId: String? = null,
        fromServer: Boolean = false,
    ) {
        // Read before the write so the previous row's values are available for those fallbacks.
        val prev = q.entryById(e.id).executeAsOneOrNull()
        q.insertEntry(
            id = e.id,
            kind = e.kind.db,
            source = e.source.db,
            capturedAt = e.capturedAt,
            status = e.status.db,
            failReason = e.failReason,
            retryCount = e.retryCount.toLong(),
            title = e.title,
            summary = e.summary,
            rawText = e.rawText,
            mediaPath = e.mediaPath ?: prev?.media_path,
            mediaKey = e.mediaKey,
            mediaJson = encodeMeta(e.media),
            threadId = e.threadId,
            say = e.say,
            appliedJson = e.appliedJson,
            legacyScreenshotId = legacyScreenshotId ?: prev?.legacy_screenshot_id,
            legacyVoiceId = legacyVoiceId ?: prev?.legacy_voice_id,
            createdAt = e.createdAt,
            updatedAt = e.updatedAt,
            deletedAt = e.deletedAt,
        )
        // Writes applied from the server skip the outbox so they are not pushed back; an entry
        // with deletedAt set is queued as a deletion.
        if (!fromServer) touch("entry/${e.id}", deleted = e.deletedAt != null)
    }

    fun item(id: String): Item? =
        q.itemById(id).executeAsOneOrNull()?.toDomain()

    fun items(entryId: String): List<Item> =
        q.itemsForEntry(entryId).executeAsList().map { it.toDomain() }

    fun itemForEvent(eventId: String): Item? =
        q.itemByEvent(eventId).executeAsOneOrNull()?.toDomain()

    fun openItems(): List<Item> =
        q.openItems().executeAsList().map { it.toDomain() }

    fun openItemsFlow(): Flow<List<Item>> =
        q.openItems().asFlow().mapToList(Dispatchers.IO).map { rows -> rows.map { it.toDomain() } }

    fun closedItems(limit: Int = 100): List<Item> =
        q.closedItems(limit.toLong()).executeAsList().map { it.toDomain() }

    /**
     * Writes the whole item row: needsDecision as 1 or 0, decision and history as JSON, and sort
     * widened to Long.
     */
    fun putItem(item: Item, fromServer: Boolean = false) {
        q.insertItem(
            id = item.id,
            entryId = item.entryId,
            kind = item.kind.db,
            text = item.text,
            detail = item.detail,
            dueAt = item.dueAt,
            eventId = item.eventId,
            needsDecision = if (item.needsDecision) 1L else 0L,
            decisionJson = item.decision?.let { d -> json.encodeToString(DecisionSpec.serializer(), d) },
            doneAt = item.doneAt,
            dismissedAt = item.dismissedAt,
            sort = item.sort.toLong(),
            historyJson = json.encodeToString(historyList, item.history),
            createdAt = item.createdAt,
            updatedAt = item.updatedAt,
            deletedAt = item.deletedAt,
        )
        // As with entries, server writes are not queued, and a set deletedAt is queued as a
        // deletion.
        if (!fromServer) touch("item/${item.id}", deleted = item.deletedAt != null)
    }

    /**
     * Sets doneAt and appends a history entry with the reason, which defaults to a fixed text;
     * returns null when no item has this id.
     */
    fun completeItem(id: String, why: String = "划掉了"): Item? =
        changeItem(id) { it.copy(doneAt = clock.nowMs(), history = it.history + HistoryEntry(clock.nowMs(), why)) }

    /**
     * Clears both doneAt and dismissedAt and logs a fixed history note, which opens the item
     * again.
     */
    fun reopenItem(id: String): Item? =
        changeItem(id) { it.copy(doneAt = null, dismissedAt = null, history = it.history + HistoryEntry(clock.nowMs(), "又拿回来了")) }

    fun dismissItem(id: String, why: String = "先放着"): Item? =
        changeItem(id) { it.copy(dismissedAt = clock.nowMs(), history = it.history + HistoryEntry(clock.nowMs(), why)) }

    /**
     * A null dueAt clears the due time; the reason is always written to the history.
     */
    fun setItemDue(id: String, dueAt: Long?, why: String): Item? =
        changeItem(id) { it.copy(dueAt = dueAt, history = it.history + HistoryEntry(clock.nowMs(), why)) }

    /**
     * Queues the item as a deletion and leaves its entry untouched.
     */
    fun deleteItem(id: String) {
        val now = clock.nowMs()
        q.deleteItem(now, now, id)
        touch("item/$id", deleted = true)
    }

    private fun changeItem(
        id: String,
        change: (Item) -> Item,
    ): Item? {
        // A missing item returns null before change runs, so nothing is written or queued.
        val current = item(id) ?: return null
        // updatedAt is set after change runs, so a change cannot choose its own update time.
        val next = change(current).copy(updatedAt = clock.nowMs())
        putItem(next)
        return next
    }

    fun journal(day: String): Journal? =
        q.journalByDay(day).executeAsOneOrNull()?.toDomain()

    /**
     * Lists the days first and then reloads each full journal, dropping any day that no longer
     * resolves.
     */
    fun journals(limit: Int = 400): List<Journal> =
        q.journals(limit.toLong()).executeAsList().mapNotNull { journal(it.day) }

    /**
     * Upserts by day, which is also the id in the journal's outbox key.
     */
    fun putJournal(j: Journal, fromServer: Boolean = false) {
        q.upsertJournal(
            j.day,
            j.text,
            j.mood,
            j.draft,
            j.draftAt,
            j.savedAt,
            j.createdAt,
            j.updatedAt,
            j.deletedAt,
        )
        // Server writes are not queued; a set deletedAt is queued as a deletion.
        if (!fromServer) touch("journal/${j.day}", deleted = j.deletedAt != null)
    }

    /**
     * Runs only the timeline wipe, without wipeAll, and queues nothing.
     */
    fun wipeTimeline() = q.wipeTimeline()

    /** Enqueues a document key in the outbox for the next sync push. */
    fun touch(key: String, deleted: Boolean = false) =
        q.enqueueOutbox(key, if (deleted) 1L else 0L, clock.nowMs())

    /**
     * The source is matched by its db code with first, which throws NoSuchElementException when no
     * ScreenshotSource has that code.
     */
    internal fun Screenshot.toRecord(): ScreenshotRecord = ScreenshotRecord(
        id = id,
        assetId = asset_id,
        source = ScreenshotSource.entries.first { it.db == source },
        takenAt = taken_at,
        threadKey = thread_key,
        status = ScreenshotStatus.of(status),
        failReason = fail_reason,
        retryCount = retry_count.toInt(),
        ocrText = ocr_text,
        thumbnailPath = thumbnail_path,
        createdAt = created_at,
    )

    private fun app.pelnotix.core.db.Thread.toRecord(): ThreadRecord =
        ThreadRecord(id = id, key = key, app = app, title = title, summary = summary)

    /**
     * The status is matched by its db code with first, which throws for an unknown code.
     */
    internal fun Voice_note.toDomain(): VoiceNote = VoiceNote(
        id = id,
        recordedAt = recorded_at,
        durationMs = duration_ms,
        audioPath = audio_path,
        status = VoiceStatus.entries.first { it.db == status },
        failReason = fail_reason,
        transcript = transcript,
        title = title,
        note = note,
        createdAt = created_at,
        updatedAt = updated_at,
    )

    /**
     * Category is read by enum name with valueOf, matching how events are stored, and an unknown
     * name throws. people, evidence and lockedFields are decoded from JSON lists, lockedFields
     * into a set, and any non-zero all_day reads as true.
     */
    internal fun Event.toDomain(): TinyEvent = TinyEvent(
        id = id,
        calendarId = calendar_id,
        threadId = thread_id,
        screenshotId = screenshot_id,
        title = title,
        category = Category.valueOf(category),
        startAt = start_at,
        endAt = end_at,
        allDay = all_day != 0L,
        timezone = timezone,
        location = location,
        people = decode(people),
        evidence = decode(evidence),
        confidence = confidence,
        status = EventStatus.entries.first { it.db == status },
        lockedFields = decode(locked_fields).toSet(),
        snapshot = snapshot?.let { json.decodeFromString(EventSnapshot.serializer(), it) },
        history = json.decodeFromString(historyList, history),
        createdAt = created_at,
        updatedAt = updated_at,
    )

    /**
     * action_json is decoded with no fallback, so malformed JSON throws here.
     */
    internal fun Inbox_item.toDomain(): InboxEntry = InboxEntry(
        id = id,
        eventId = event_id,
        screenshotId = screenshot_id,
        reason = InboxReason.of(reason),
        action = json.decodeFromString(EventAction.serializer(), action_json),
        note = note,
        createdAt = created_at,
    )

    /**
     * encode and decode both use the shared stringList serializer.
     */
    private fun encode(list: List<String>): String = json.encodeToString(stringList, list)

    private fun decode(s: String): List<String> = json.decodeFromString(stringList, s)

    /**
     * One outbox row: the document key, whether it was queued as a deletion, and the time it was
     * queued.
     */
    data class Pending(val key: String, val deleted: Boolean, val updatedAt: Long)

    /**
     * Any non-zero deleted value reads as a deletion; at most limit rows are returned, 200 by
     * default.
     */
    fun outbox(limit: Int = 200): List<Pending> = q.outboxAll(limit.toLong()).executeAsList().map {
        Pending(
            key = it.key,
            deleted = it.deleted != 0L,
            updatedAt = it.updated_at,
        )
    }

    fun outboxCount(): Long = q.outboxCount().executeAsOne()

    /**
     * Passes the updatedAt read from outbox to the query along with the key.
     */
    fun dequeue(key: String, updatedAt: Long) = q.dequeueOutbox(key, updatedAt)

    /**
     * A key with no stored revision reads as 0.
     */
    fun docRev(key: String): Long = q.docRev(key).executeAsOneOrNull() ?: 0L

    fun setDocRev(key: String, rev: Long) = q.setDocRev(key, rev)

    /**
     * Null when no state is stored for the key.
     */
    fun syncState(key: String): String? = q.syncState(key).executeAsOneOrNull()

    fun setSyncState(key: String, value: String) = q.setSyncState(key, value)

    /** Current local document body as JSON, with the local media path stripped. */
    fun document(key: String): String? {
        // Splits "type/id" at the first slash only, so an id that contains slashes stays whole;
        // for example, "item/ab/c" gives "item" and "ab/c". A key with no slash gives the whole
        // key as the type and an empty id.
        val (type, id) = key.split("/", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        // An unknown type returns null, and so does a key whose document no longer exists locally.
        return when (type) {
            "entry" -> entry(id)?.let {
                // mediaPath is cleared before encoding, so the device file path stays out of the
                // uploaded body.
                json.encodeToString(Entry.serializer(), it.copy(mediaPath = null))
            }
            "item" -> item(id)?.let { json.encodeToString(Item.serializer(), it) }
            "event" -> event(id)?.let { json.encodeToString(TinyEvent.serializer(), it) }
            "journal" -> journal(id)?.let { json.encodeToString(Journal.serializer(), it) }
            else -> null
        }
    }

    /** Applies a document received from the server as is, without enqueueing it again. */
    fun applyDocument(key: String, body: String?, deleted: Boolean) {
        // Splits the key the same way document does.
        val (type, id) = key.split("/", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        val now = clock.nowMs()
        when (type) {
            "entry" -> if (deleted || body == null) {
                // An entry deletion is applied only when the entry exists; its items are then
                // deleted by entry id in one query, and neither write is queued.
                if (entry(id) != null) {
                    q.deleteEntry(now, now, id)
                    q.deleteItemsForEntry(now, now, id)
                }
            } else {
                // Decoded entries go through putEntry with fromServer set, so they keep any local
                // mediaPath and are not queued.
                putEntry(json.decodeFromString(Entry.serializer(), body), fromServer = true)
            }
            "item" -> if (deleted || body == null) {
                // Item deletions go straight to the query, with no existence check and no outbox
                // entry.
                q.deleteItem(now, now, id)
            } else {
                putItem(json.decodeFromString(Item.serializer(), body), fromServer = true)
            }
            "journal" -> if (!deleted && body != null) {
                // A journal deletion or null body changes nothing; only bodies are applied.
                putJournal(json.decodeFromString(Journal.serializer(), body), fromServer = true)
            }
            "event" -> if (!deleted && body != null) {
                // An event deletion or null body changes nothing. A missing local event is
                // inserted directly rather than through insertEvent, so no item is created and
                // nothing is queued.
                val remote = json.decodeFromString(TinyEvent.serializer(), body)
                val local = event(remote.id)
                if (local == null) {
                    q.insertEvent(
                        remote.id, remote.calendarId, remote.threadId, remote.screenshotId, remote.title,
                        remote.category.name, remote.startAt, remote.endAt,
                        if (remote.allDay) 1L else 0L, remote.timezone, remote.location,
                        encode(remote.people), encode(remote.evidence), remote.confidence,
                        remote.status.db, encode(remote.lockedFields.toList()),
                        remote.snapshot?.let { s -> json.encodeToString(EventSnapshot.serializer(), s) },
                        json.encodeToString(historyList, remote.history),
                        remote.createdAt, remote.updatedAt,
                    )
                } else {
                    // An existing event takes every remote field except calendarId, where the
                    // local calendar link wins and the remote one is used only when the local
                    // event has none. The update time comes from the local clock, and no linked
                    // item is refreshed.
                    q.updateEvent(
                        remote.title, remote.category.name, remote.startAt, remote.endAt,
                        if (remote.allDay) 1L else 0L, remote.timezone, remote.location,
                        encode(remote.people), encode(remote.evidence), remote.confidence,
                        remote.status.db, encode(remote.lockedFields.toList()),
                        remote.snapshot?.let { s -> json.encodeToString(EventSnapshot.serializer(), s) },
                        json.encodeToString(historyList, remote.history),
                        event(remote.id)?.calendarId ?: remote.calendarId, now, remote.id,
                    )
                }
            }
        }
    }

    private fun encodeMeta(m: MediaMeta): String =
        json.encodeToString(MediaMeta.serializer(), m)

    /**
     * Maps each capture source to its entry source; LIBRARY becomes PHOTOS.
     */
    private val ScreenshotSource.entrySource: EntrySource
        get() = when (this) {
            ScreenshotSource.LIBRARY -> EntrySource.PHOTOS
            ScreenshotSource.SHARE -> EntrySource.SHARE
            ScreenshotSource.INTENT -> EntrySource.INTENT
        }

    /**
     * NEW and QUEUED both become PENDING, and DONE, NEEDS_REVIEW and REJECTED all become DONE, so
     * the entry status alone cannot tell those screenshot states apart.
     */
    private val ScreenshotStatus.entryStatus: EntryStatus
        get() = when (this) {
            ScreenshotStatus.NEW, ScreenshotStatus.QUEUED -> EntryStatus.PENDING
            ScreenshotStatus.PROCESSING -> EntryStatus.PROCESSING
            ScreenshotStatus.SKIPPED -> EntryStatus.SKIPPED
            ScreenshotStatus.FAILED -> EntryStatus.FAILED
            ScreenshotStatus.DONE, ScreenshotStatus.NEEDS_REVIEW, ScreenshotStatus.REJECTED -> EntryStatus.DONE
        }

    /**
     * Maps each voice status to the entry status of the same meaning.
     */
    private val VoiceStatus.entryStatus: EntryStatus
        get() = when (this) {
            VoiceStatus.PENDING -> EntryStatus.PENDING
            VoiceStatus.DONE -> EntryStatus.DONE
            VoiceStatus.FAILED -> EntryStatus.FAILED
        }

    /**
     * media_json that fails to decode falls back to an empty MediaMeta instead of throwing, while
     * kind, source and status are read through their of helpers.
     */
    internal fun app.pelnotix.core.db.Entry.toDomain(): Entry =
        Entry(
            id = id,
            kind = EntryKind.of(kind),
            source = EntrySource.of(source),
            capturedAt = captured_at,
            status = EntryStatus.of(status),
            failReason = fail_reason,
            retryCount = retry_count.toInt(),
            title = title,
            summary = summary,
            rawText = raw_text,
            mediaPath = media_path,
            mediaKey = media_key,
            media = runCatching {
                json.decodeFromString(MediaMeta.serializer(), media_json)
            }.getOrDefault(MediaMeta()),
            threadId = thread_id,
            say = say,
            appliedJson = applied_json,
            createdAt = created_at,
            updatedAt = updated_at,
            deletedAt = deleted_at,
        )

    /**
     * A decision that fails to decode becomes null while needsDecision keeps its stored flag;
     * history is decoded with no fallback.
     */
    internal fun app.pelnotix.core.db.Item.toDomain(): Item =
        Item(
            id = id,
            entryId = entry_id,
            kind = ItemKind.of(kind),
            text = text,
            detail = detail,
            dueAt = due_at,
            eventId = event_id,
            needsDecision = needs_decision != 0L,
            decision = decision_json?.let {
                runCatching { json.decodeFromString(DecisionSpec.serializer(), it) }.getOrNull()
            },
            doneAt = done_at,
            dismissedAt = dismissed_at,
            sort = sort.toInt(),
            history = json.decodeFromString(historyList, history),
            createdAt = created_at,
            updatedAt = updated_at,
            deletedAt = deleted_at,
        )

    /**
     * Copies the journal row field by field into the model.
     */
    private fun app.pelnotix.core.db.Journal.toDomain(): Journal =
        Journal(
            day = day,
            text = text,
            mood = mood,
            draft = draft,
            draftAt = draft_at,
            savedAt = saved_at,
            createdAt = created_at,
            updatedAt = updated_at,
            deletedAt = deleted_at,
        )
}
