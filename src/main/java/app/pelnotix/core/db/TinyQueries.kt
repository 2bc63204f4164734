/*
 * Wraps the app's SQL statements. Every method hands its SQL and arguments to the private select
 * or exec helper, which binds the arguments by their runtime type and uses the hash of the SQL
 * text as the statement id. Reads return Query objects that run only when executed and listen on a
 * single table. Writes go to the driver and then notify that one table. Rows are mapped to the row
 * classes by column position, so each mapper depends on its table's column order. Most removals
 * set deleted_at instead of deleting rows; many list queries filter those rows out, while the
 * by-id lookups do not.
 */
package app.pelnotix.core.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The statements Store runs, over the tables of TinyDatabase.Schema. Every SELECT is a Query that
 * listens on its table, and every write tells that table's listeners (after commit when inside a
 * transaction), so asFlow() readers emit again.
 */
class TinyQueries(driver: SqlDriver) : TransacterImpl(driver) {
  // ---- screenshot ----
  fun insertScreenshot(id: String, assetId: String, source: String, takenAt: Long, status: String, createdAt: Long, updatedAt: Long) =
    exec("screenshot", "INSERT OR IGNORE INTO screenshot(id, asset_id, source, taken_at, status, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?)",
      id, assetId, source, takenAt, status, createdAt, updatedAt)

  /**
   * Has no deleted_at filter, so a dismissed screenshot is still returned.
   */
  fun screenshotById(id: String): Query<Screenshot> = select("screenshot", "SELECT * FROM screenshot WHERE id = ?", id) { it.screenshot() }

  fun screenshotByAsset(assetId: String): Query<Screenshot> =
    select("screenshot", "SELECT * FROM screenshot WHERE asset_id = ?", assetId) { it.screenshot() }

  /**
   * createArguments from the Transacter base builds a parenthesised placeholder list sized to the
   * collection; three statuses give (?, ?, ?). The spread array binds them in iteration order.
   * Dismissed rows are skipped and the newest capture comes first.
   */
  fun screenshotsByStatus(status: Collection<String>): Query<Screenshot> = select("screenshot",
    "SELECT * FROM screenshot WHERE status IN ${createArguments(status.size)} AND deleted_at IS NULL ORDER BY taken_at DESC",
    *status.toTypedArray()) { it.screenshot() }

  /**
   * Unlike screenshotsByStatus, this does not skip rows with deleted_at set. limit must be a Long,
   * because bind only recognises Long, Double and String values.
   */
  fun recentScreenshots(limit: Long): Query<Screenshot> =
    select("screenshot", "SELECT * FROM screenshot ORDER BY taken_at DESC LIMIT ?", limit) { it.screenshot() }

  /**
   * MAX over an empty table yields one NULL row. It is read with getLong instead of l, so the
   * result carries null instead of throwing.
   */
  fun latestScreenshotTakenAt(): Query<LatestScreenshotTakenAt> =
    select("screenshot", "SELECT MAX(taken_at) FROM screenshot") { LatestScreenshotTakenAt(it.getLong(0)) }

  /**
   * Gives one row per status among screenshots taken at or after since. For example, three queued
   * and one processing give (queued, 3) and (processing, 1). Statuses with no rows are absent
   * rather than counted as zero.
   */
  fun countScreenshotsSince(since: Long): Query<CountScreenshotsSince> = select("screenshot",
    "SELECT status, COUNT(*) FROM screenshot WHERE taken_at >= ? GROUP BY status", since) { CountScreenshotsSince(it.s(0), it.l(1)) }

  /**
   * Passing null for failReason clears any earlier reason in the same write.
   */
  fun updateScreenshotStatus(status: String, failReason: String?, updatedAt: Long, id: String) =
    exec("screenshot", "UPDATE screenshot SET status = ?, fail_reason = ?, updated_at = ? WHERE id = ?", status, failReason, updatedAt, id)

  /**
   * All three analysis columns are written together, so a null argument erases a value stored
   * earlier.
   */
  fun updateScreenshotAnalysis(ocrText: String?, threadKey: String?, thumbnailPath: String?, updatedAt: Long, id: String) = exec("screenshot",
    "UPDATE screenshot SET ocr_text = ?, thread_key = ?, thumbnail_path = ?, updated_at = ? WHERE id = ?", ocrText, threadKey, thumbnailPath, updatedAt, id)

  /**
   * The row stays in the table. By-id and by-asset lookups still find it; only queries with a
   * deleted_at IS NULL condition hide it.
   */
  fun dismissScreenshot(deletedAt: Long, updatedAt: Long, id: String) =
    exec("screenshot", "UPDATE screenshot SET deleted_at = ?, updated_at = ? WHERE id = ?", deletedAt, updatedAt, id)

  /** Screenshots left in processing since before [cutoff] go back to the queue. */
  fun requeueStale(updatedAt: Long, cutoff: Long) =
    exec("screenshot", "UPDATE screenshot SET status = 'queued', updated_at = ? WHERE status = 'processing' AND updated_at < ?", updatedAt, cutoff)

  /**
   * The increment happens in SQL, so the new count never depends on a value the caller read
   * earlier.
   */
  fun incrementRetry(updatedAt: Long, id: String) =
    exec("screenshot", "UPDATE screenshot SET retry_count = retry_count + 1, updated_at = ? WHERE id = ?", updatedAt, id)

  // ---- thread ----
  fun threadByKey(key: String): Query<Thread> = select("thread", "SELECT * FROM thread WHERE key = ?", key) { it.thread() }

  fun threadById(id: String): Query<Thread> = select("thread", "SELECT * FROM thread WHERE id = ?", id) { it.thread() }

  /**
   * Several live threads may share one title; the most recently updated comes first.
   */
  fun threadsByTitle(title: String): Query<Thread> =
    select("thread", "SELECT * FROM thread WHERE title = ? AND deleted_at IS NULL ORDER BY updated_at DESC", title) { it.thread() }

  fun allThreads(): Query<Thread> = select("thread", "SELECT * FROM thread WHERE deleted_at IS NULL") { it.thread() }

  /** Replaces the row for [key]; a thread already stored keeps its id, so its lines stay linked. */
  fun upsertThread(id: String, key: String, app: String, title: String, summary: String, updatedAt: Long) = exec("thread",
    "INSERT OR REPLACE INTO thread(id, key, app, title, summary, updated_at) VALUES (COALESCE((SELECT id FROM thread WHERE key = ?), ?), ?, ?, ?, ?, ?)",
    key, id, key, app, title, summary, updatedAt)

  /**
   * A row that conflicts with an existing key is skipped silently instead of raising an error.
   */
  fun insertLine(id: String, threadId: String, side: String, text: String, seenAt: Long, updatedAt: Long) = exec("thread_line",
    "INSERT OR IGNORE INTO thread_line(id, thread_id, side, text, seen_at, updated_at) VALUES (?, ?, ?, ?, ?, ?)",
    id, threadId, side, text, seenAt, updatedAt)

  /** Keeps the newest [keep] lines of the thread. */
  fun trimLines(threadId: String, threadId_: String, keep: Long) = exec("thread_line",
    "DELETE FROM thread_line WHERE thread_id = ? AND id NOT IN (SELECT id FROM thread_line WHERE thread_id = ? ORDER BY seen_at DESC LIMIT ?)",
    threadId, threadId_, keep)

  /**
   * Gives newest first and leaves out soft-deleted lines. The seventh column, deleted_at, is the
   * only one read nullable.
   */
  fun recentLines(threadId: String, limit: Long): Query<Thread_line> = select("thread_line",
    "SELECT * FROM thread_line WHERE thread_id = ? AND deleted_at IS NULL ORDER BY seen_at DESC LIMIT ?", threadId, limit) {
    Thread_line(it.s(0), it.s(1), it.s(2), it.s(3), it.l(4), it.l(5), it.getLong(6))
  }

  /**
   * Removes rows outright across every thread, unlike the soft deletes elsewhere. A line seen
   * exactly at cutoff survives.
   */
  fun purgeLinesBefore(cutoff: Long) = exec("thread_line", "DELETE FROM thread_line WHERE seen_at < ?", cutoff)

  // ---- event ----
  fun insertEvent(
    id: String, calendarId: String?, threadId: String?, screenshotId: String?, title: String, category: String, startAt: Long,
    endAt: Long, allDay: Long, timezone: String, location: String?, people: String, evidence: String, confidence: Double,
    status: String, lockedFields: String, snapshot: String?, history: String, createdAt: Long, updatedAt: Long,
  ) = exec("event", "INSERT INTO event(id, calendar_id, thread_id, screenshot_id, title, category, start_at, end_at, all_day, timezone, " +
    "location, people, evidence, confidence, status, locked_fields, snapshot, history, created_at, updated_at) VALUES (${marks(20)})",
    id, calendarId, threadId, screenshotId, title, category, startAt, endAt, allDay, timezone, location, people, evidence,
    confidence, status, lockedFields, snapshot, history, createdAt, updatedAt)

  /**
   * Rewrites every changeable column in one statement, so callers must pass the full current
   * values, history and lockedFields included, not just the changed ones. id, created_at,
   * thread_id and screenshot_id keep their stored values.
   */
  fun updateEvent(
    title: String, category: String, startAt: Long, endAt: Long, allDay: Long, timezone: String, location: String?,
    people: String, evidence: String, confidence: Double, status: String, lockedFields: String, snapshot: String?,
    history: String, calendarId: String?, updatedAt: Long, id: String,
  ) = exec("event", "UPDATE event SET title = ?, category = ?, start_at = ?, end_at = ?, all_day = ?, timezone = ?, location = ?, " +
    "people = ?, evidence = ?, confidence = ?, status = ?, locked_fields = ?, snapshot = ?, history = ?, calendar_id = ?, updated_at = ? WHERE id = ?",
    title, category, startAt, endAt, allDay, timezone, location, people, evidence, confidence, status, lockedFields, snapshot,
    history, calendarId, updatedAt, id)

  fun eventById(id: String): Query<Event> = select("event", "SELECT * FROM event WHERE id = ?", id) { it.event() }

  /**
   * Returns deleted and non-active events as well, ordered by start.
   */
  fun eventsForScreenshot(screenshotId: String): Query<Event> =
    select("event", "SELECT * FROM event WHERE screenshot_id = ? ORDER BY start_at", screenshotId) { it.event() }

  fun eventsByThread(threadId: String, limit: Long): Query<Event> = select("event",
    "SELECT * FROM event WHERE thread_id = ? AND deleted_at IS NULL ORDER BY start_at DESC LIMIT ?", threadId, limit) { it.event() }

  /**
   * The window is half-open: start_at equal to from is included and equal to to is excluded.
   * Adjacent windows, such as one day and the next, therefore never return the same event twice.
   */
  fun eventsStartingBetween(from: Long, to: Long, limit: Long): Query<Event> = select("event",
    "SELECT * FROM event WHERE status = 'active' AND start_at >= ? AND start_at < ? AND deleted_at IS NULL ORDER BY start_at LIMIT ?",
    from, to, limit) { it.event() }

  /**
   * since is inclusive and the newest change comes first. When the limit cuts, the oldest
   * qualifying changes are the ones dropped.
   */
  fun eventsUpdatedSince(since: Long, limit: Long): Query<Event> = select("event",
    "SELECT * FROM event WHERE updated_at >= ? AND deleted_at IS NULL ORDER BY updated_at DESC LIMIT ?", since, limit) { it.event() }

  /**
   * Returns only active, live events that already carry a calendar id.
   */
  fun activeEventsWithCalendarId(): Query<Event> = select("event",
    "SELECT * FROM event WHERE status = 'active' AND calendar_id IS NOT NULL AND deleted_at IS NULL") { it.event() }

  /** Active events starting at [from] or later, soonest first. */
  fun upcomingEvents(from: Long): Query<Event> = select("event",
    "SELECT * FROM event WHERE status = 'active' AND start_at >= ? AND deleted_at IS NULL ORDER BY start_at", from) { it.event() }

  /** Active events still running at [from] or later, by start. */
  fun eventsFrom(from: Long): Query<Event> = select("event",
    "SELECT * FROM event WHERE status = 'active' AND end_at >= ? AND deleted_at IS NULL ORDER BY start_at", from) { it.event() }

  // ---- inbox, rejection, alias, usage, lock ----
  fun insertInbox(
    id: String, eventId: String?, screenshotId: String, reason: String, actionJson: String, note: String, expiresAt: Long,
    createdAt: Long, updatedAt: Long,
  ) = exec("inbox_item", "INSERT INTO inbox_item(id, event_id, screenshot_id, reason, action_json, note, expires_at, created_at, updated_at) " +
    "VALUES (${marks(9)})", id, eventId, screenshotId, reason, actionJson, note, expiresAt, createdAt, updatedAt)

  /**
   * Also returns resolved, expired or deleted items.
   */
  fun inboxById(id: String): Query<Inbox_item> = select("inbox_item", "SELECT * FROM inbox_item WHERE id = ?", id) { it.inbox() }

  fun inboxForScreenshot(screenshotId: String): Query<Inbox_item> =
    select("inbox_item", "SELECT * FROM inbox_item WHERE screenshot_id = ? ORDER BY created_at", screenshotId) { it.inbox() }

  /** Unresolved, live inbox items not yet expired at [now], newest first. */
  fun openInbox(now: Long): Query<Inbox_item> = select("inbox_item",
    "SELECT * FROM inbox_item WHERE resolved = 0 AND deleted_at IS NULL AND expires_at > ? ORDER BY created_at DESC", now) { it.inbox() }

  /**
   * Marks the item resolved without deleting it. It drops out of openInbox, which also treats an
   * item whose expires_at equals now as expired, but inboxById and inboxForScreenshot still return
   * it.
   */
  fun resolveInbox(updatedAt: Long, id: String) =
    exec("inbox_item", "UPDATE inbox_item SET resolved = 1, updated_at = ? WHERE id = ?", updatedAt, id)

  /**
   * A repeat insert that conflicts is ignored instead of failing.
   */
  fun insertRejection(id: String, fingerprint: String, createdAt: Long, updatedAt: Long) = exec("rejection",
    "INSERT OR IGNORE INTO rejection(id, fingerprint, created_at, updated_at) VALUES (?, ?, ?, ?)", id, fingerprint, createdAt, updatedAt)

  /**
   * Yields a count, so any value above zero means a live rejection with that fingerprint exists.
   * Soft-deleted rejections are not counted.
   */
  fun rejectionExists(fingerprint: String): Query<Long> =
    select("rejection", "SELECT COUNT(*) FROM rejection WHERE fingerprint = ? AND deleted_at IS NULL", fingerprint) { it.l(0) }

  /**
   * On a conflict, INSERT OR REPLACE deletes the old row and writes a new one. Columns not listed
   * here, such as deleted_at, are therefore not carried over from the replaced row.
   */
  fun upsertAlias(id: String, alias: String, contactId: String?, name: String, source: String, updatedAt: Long) = exec("alias",
    "INSERT OR REPLACE INTO alias(id, alias, contact_id, name, source, updated_at) VALUES (?, ?, ?, ?, ?, ?)",
    id, alias, contactId, name, source, updatedAt)

  fun allAliases(): Query<Alias> = select("alias", "SELECT * FROM alias WHERE deleted_at IS NULL ORDER BY updated_at") {
    // contact_id at index 2 and deleted_at at index 6 are the nullable columns.
    Alias(it.s(0), it.s(1), it.getString(2), it.s(3), it.s(4), it.l(5), it.getLong(6))
  }

  /**
   * A day with no row yields no result at all, not zero.
   */
  fun usageForDay(day: String): Query<Long> = select("daily_usage", "SELECT used FROM daily_usage WHERE day = ?", day) { it.l(0) }

  /**
   * The subquery reads the current count and COALESCE turns a missing row into 0. The first call
   * for a day stores 1, and a day already at 3 becomes 4. day is bound twice: once for the column
   * and once for the subquery.
   */
  fun incrementUsage(day: String) = exec("daily_usage",
    "INSERT OR REPLACE INTO daily_usage(day, used) VALUES (?, COALESCE((SELECT used FROM daily_usage WHERE day = ?), 0) + 1)", day, day)

  /** Takes the lock only when no row holds it or the holder's expiry has passed. */
  fun tryAcquireLock(name: String, owner: String, expiresAt: Long, now: Long) = exec("lock_row",
    "INSERT OR REPLACE INTO lock_row(name, owner, expires_at) SELECT ?, ?, ? " +
      "WHERE NOT EXISTS (SELECT 1 FROM lock_row WHERE name = ? AND expires_at > ?)", name, owner, expiresAt, name, now)

  /**
   * tryAcquireLock writes nothing while a live lock exists, so reading the owner afterwards tells
   * a caller whether it got the lock. For example, if A holds a lock expiring at 1000, B trying at
   * now 900 leaves A as owner. B trying at 1100 passes the NOT EXISTS check and writes its own
   * row.
   */
  fun lockOwner(name: String): Query<String> = select("lock_row", "SELECT owner FROM lock_row WHERE name = ?", name) { it.s(0) }

  /**
   * Only the owner's own row is deleted. A holder whose lock expired and was taken over therefore
   * cannot remove the new owner's lock.
   */
  fun releaseLock(name: String, owner: String) = exec("lock_row", "DELETE FROM lock_row WHERE name = ? AND owner = ?", name, owner)

  // ---- search, trace, wipe ----
  fun unindex(refType: String, refId: String) =
    exec("search_index", "DELETE FROM search_index WHERE ref_type = ? AND ref_id = ?", refType, refId)

  /**
   * Appends without checking for an existing row. Indexing the same ref again without first
   * calling unindex leaves several rows that all match.
   */
  fun indexContent(refType: String, refId: String, content: String) =
    exec("search_index", "INSERT INTO search_index(ref_type, ref_id, content) VALUES (?, ?, ?)", refType, refId, content)

  fun indexSize(): Query<Long> = select("search_index", "SELECT COUNT(*) FROM search_index") { it.l(0) }

  /**
   * MATCH runs SQLite full-text search over search_index, so match must use full-text query
   * syntax. Both result columns are read nullable.
   */
  fun search(match: String, limit: Long): Query<Search> = select("search_index",
    "SELECT ref_type, ref_id FROM search_index WHERE search_index MATCH ? LIMIT ?", match, limit) { Search(it.getString(0), it.getString(1)) }

  fun traceFor(screenshotId: String): Query<String> =
    select("trace", "SELECT steps FROM trace WHERE screenshot_id = ?", screenshotId) { it.s(0) }

  fun saveTrace(screenshotId: String, steps: String, updatedAt: Long) = exec("trace",
    "INSERT OR REPLACE INTO trace(screenshot_id, steps, updated_at) VALUES (?, ?, ?)", screenshotId, steps, updatedAt)

  /** Empties the capture-era tables; [wipeTimeline] empties the rest. */
  fun wipeAll() = wipe("screenshot", "thread", "thread_line", "event", "inbox_item", "rejection", "alias", "daily_usage",
    "lock_row", "trace", "voice_note", "search_index")

  /**
   * Runs through wipe, so all six deletes commit or roll back together.
   */
  fun wipeTimeline() = wipe("entry", "item", "journal", "outbox", "doc_rev", "sync_state")

  // ---- voice note ----
  fun insertVoiceNote(id: String, recordedAt: Long, durationMs: Long, audioPath: String?, status: String, createdAt: Long, updatedAt: Long) =
    exec("voice_note", "INSERT INTO voice_note(id, recorded_at, duration_ms, audio_path, status, created_at, updated_at) VALUES (${marks(7)})",
      id, recordedAt, durationMs, audioPath, status, createdAt, updatedAt)

  fun voiceNote(id: String): Query<Voice_note> = select("voice_note", "SELECT * FROM voice_note WHERE id = ?", id) { it.voiceNote() }

  fun voiceNotes(): Query<Voice_note> =
    select("voice_note", "SELECT * FROM voice_note WHERE deleted_at IS NULL ORDER BY recorded_at DESC") { it.voiceNote() }

  /**
   * Returns oldest recording first, skipping deleted notes.
   */
  fun voiceNotesByStatus(status: String): Query<Voice_note> = select("voice_note",
    "SELECT * FROM voice_note WHERE status = ? AND deleted_at IS NULL ORDER BY recorded_at", status) { it.voiceNote() }

  /**
   * A null failReason clears the stored reason.
   */
  fun setVoiceStatus(status: String, failReason: String?, updatedAt: Long, id: String) =
    exec("voice_note", "UPDATE voice_note SET status = ?, fail_reason = ?, updated_at = ? WHERE id = ?", status, failReason, updatedAt, id)

  /**
   * Sets status to done and clears fail_reason in the same write, so a note that failed earlier
   * keeps no old reason once a result is stored.
   */
  fun setVoiceResult(transcript: String, title: String, note: String, audioPath: String?, updatedAt: Long, id: String) = exec("voice_note",
    "UPDATE voice_note SET transcript = ?, title = ?, note = ?, audio_path = ?, status = 'done', fail_reason = NULL, updated_at = ? WHERE id = ?",
    transcript, title, note, audioPath, updatedAt, id)

  /**
   * Changes only title and note; transcript, status and audio stay as they are.
   */
  fun editVoiceNote(title: String, note: String, updatedAt: Long, id: String) =
    exec("voice_note", "UPDATE voice_note SET title = ?, note = ?, updated_at = ? WHERE id = ?", title, note, updatedAt, id)

  /**
   * Soft delete; voiceNote by id still returns the row.
   */
  fun deleteVoiceNote(deletedAt: Long, updatedAt: Long, id: String) =
    exec("voice_note", "UPDATE voice_note SET deleted_at = ?, updated_at = ? WHERE id = ?", deletedAt, updatedAt, id)

  // ---- entry ----
  fun insertEntry(
    id: String, kind: String, source: String, capturedAt: Long, status: String, failReason: String?, retryCount: Long,
    title: String, summary: String, rawText: String, mediaPath: String?, mediaKey: String?, mediaJson: String, threadId: String?,
    say: String?, appliedJson: String?, legacyScreenshotId: String?, legacyVoiceId: String?, createdAt: Long, updatedAt: Long,
    deletedAt: Long?,
  ) = exec("entry", "INSERT OR REPLACE INTO entry(id, kind, source, captured_at, status, fail_reason, retry_count, title, summary, " +
    "raw_text, media_path, media_key, media_json, thread_id, say, applied_json, legacy_screenshot_id, legacy_voice_id, created_at, " +
    "updated_at, deleted_at) VALUES (${marks(21)})", id, kind, source, capturedAt, status, failReason, retryCount, title, summary,
    rawText, mediaPath, mediaKey, mediaJson, threadId, say, appliedJson, legacyScreenshotId, legacyVoiceId, createdAt, updatedAt, deletedAt)

  /**
   * Also returns deleted entries.
   */
  fun entryById(id: String): Query<Entry> = select("entry", "SELECT * FROM entry WHERE id = ?", id) { it.entry() }

  /**
   * Returns live entries, newest capture first.
   */
  fun entries(limit: Long): Query<Entry> =
    select("entry", "SELECT * FROM entry WHERE deleted_at IS NULL ORDER BY captured_at DESC LIMIT ?", limit) { it.entry() }

  /**
   * Returns oldest capture first among live entries with this status.
   */
  fun entriesByStatus(status: String): Query<Entry> =
    select("entry", "SELECT * FROM entry WHERE status = ? AND deleted_at IS NULL ORDER BY captured_at", status) { it.entry() }

  /**
   * The range is half-open: captured_at equal to from is included and equal to to is excluded.
   */
  fun entriesBetween(from: Long, to: Long): Query<Entry> = select("entry",
    "SELECT * FROM entry WHERE deleted_at IS NULL AND captured_at >= ? AND captured_at < ? ORDER BY captured_at", from, to) { it.entry() }

  /** Live entries with a local file and no uploaded media key yet. */
  fun entriesWithLocalMediaToUpload(limit: Long): Query<EntriesWithLocalMediaToUpload> = select("entry",
    "SELECT * FROM entry WHERE deleted_at IS NULL AND media_path IS NOT NULL AND media_key IS NULL ORDER BY captured_at LIMIT ?", limit) {
    it.entry().run {
      // The WHERE clause excludes NULL media_path, so the non-null assertion on it cannot throw
      // here. The row is read with the Entry mapper and then copied into the narrower result type.
      EntriesWithLocalMediaToUpload(id, kind, source, captured_at, status, fail_reason, retry_count, title, summary, raw_text, media_path!!,
        media_key, media_json, thread_id, say, applied_json, legacy_screenshot_id, legacy_voice_id, created_at, updated_at, deleted_at)
    }
  }

  /**
   * A null failReason clears the stored reason.
   */
  fun setEntryStatus(status: String, failReason: String?, updatedAt: Long, id: String) =
    exec("entry", "UPDATE entry SET status = ?, fail_reason = ?, updated_at = ? WHERE id = ?", status, failReason, updatedAt, id)

  /**
   * Stores the processing output and leaves status, title and summary untouched.
   */
  fun setEntryProcessed(rawText: String, mediaPath: String?, mediaJson: String, threadId: String?, now: Long, id: String) = exec("entry",
    "UPDATE entry SET raw_text = ?, media_path = ?, media_json = ?, thread_id = ?, updated_at = ? WHERE id = ?",
    rawText, mediaPath, mediaJson, threadId, now, id)

  /**
   * A null mediaPath clears the stored path, which also removes the entry from
   * entriesWithLocalMediaToUpload.
   */
  fun setEntryResult(title: String, summary: String, rawText: String, mediaPath: String?, updatedAt: Long, id: String) = exec("entry",
    "UPDATE entry SET title = ?, summary = ?, raw_text = ?, media_path = ?, updated_at = ? WHERE id = ?",
    title, summary, rawText, mediaPath, updatedAt, id)

  fun setEntryText(title: String, summary: String, updatedAt: Long, id: String) =
    exec("entry", "UPDATE entry SET title = ?, summary = ?, updated_at = ? WHERE id = ?", title, summary, updatedAt, id)

  /**
   * Both columns are written together; passing null for either one clears it.
   */
  fun setEntrySay(say: String?, appliedJson: String?, updatedAt: Long, id: String) =
    exec("entry", "UPDATE entry SET say = ?, applied_json = ?, updated_at = ? WHERE id = ?", say, appliedJson, updatedAt, id)

  /**
   * Once the key is set, the entry no longer matches entriesWithLocalMediaToUpload.
   */
  fun setEntryMediaKey(mediaKey: String, updatedAt: Long, id: String) =
    exec("entry", "UPDATE entry SET media_key = ?, updated_at = ? WHERE id = ?", mediaKey, updatedAt, id)

  /**
   * The increment happens in SQL, independent of any count read earlier.
   */
  fun incrementEntryRetry(updatedAt: Long, id: String) =
    exec("entry", "UPDATE entry SET retry_count = retry_count + 1, updated_at = ? WHERE id = ?", updatedAt, id)

  /**
   * Soft-deletes only the entry row; its items are changed separately by deleteItemsForEntry.
   */
  fun deleteEntry(deletedAt: Long, updatedAt: Long, id: String) =
    exec("entry", "UPDATE entry SET deleted_at = ?, updated_at = ? WHERE id = ?", deletedAt, updatedAt, id)

  // ---- item ----
  fun insertItem(
    id: String, entryId: String, kind: String, text: String, detail: String, dueAt: Long?, eventId: String?, needsDecision: Long,
    decisionJson: String?, doneAt: Long?, dismissedAt: Long?, sort: Long, historyJson: String, createdAt: Long, updatedAt: Long,
    deletedAt: Long?,
  ) = exec("item", "INSERT OR REPLACE INTO item(id, entry_id, kind, text, detail, due_at, event_id, needs_decision, decision_json, " +
    "done_at, dismissed_at, sort, history, created_at, updated_at, deleted_at) VALUES (${marks(16)})", id, entryId, kind, text, detail,
    dueAt, eventId, needsDecision, decisionJson, doneAt, dismissedAt, sort, historyJson, createdAt, updatedAt, deletedAt)

  fun itemById(id: String): Query<Item> = select("item", "SELECT * FROM item WHERE id = ?", id) { it.item() }

  /**
   * Ordered by sort, with created_at breaking ties.
   */
  fun itemsForEntry(entryId: String): Query<Item> =
    select("item", "SELECT * FROM item WHERE entry_id = ? AND deleted_at IS NULL ORDER BY sort, created_at", entryId) { it.item() }

  /** The first item made for [eventId] (an event can also have inbox items pointing at it). */
  fun itemByEvent(eventId: String): Query<Item> =
    select("item", "SELECT * FROM item WHERE event_id = ? ORDER BY needs_decision, created_at LIMIT 1", eventId) { it.item() }

  /**
   * An item is open when it is live and has neither done_at nor dismissed_at. SQLite sorts NULLs
   * before any value in ascending order, so items without a due date come ahead of dated ones.
   */
  fun openItems(): Query<Item> = select("item",
    "SELECT * FROM item WHERE deleted_at IS NULL AND done_at IS NULL AND dismissed_at IS NULL ORDER BY due_at, sort, created_at") { it.item() }

  /** Live items done or dismissed, most recently changed first. */
  fun closedItems(limit: Long): Query<Item> = select("item", "SELECT * FROM item WHERE deleted_at IS NULL AND " +
    "(done_at IS NOT NULL OR dismissed_at IS NOT NULL) ORDER BY updated_at DESC LIMIT ?", limit) { it.item() }

  /**
   * Soft delete; itemById still returns the row.
   */
  fun deleteItem(deletedAt: Long, updatedAt: Long, id: String) =
    exec("item", "UPDATE item SET deleted_at = ?, updated_at = ? WHERE id = ?", deletedAt, updatedAt, id)

  /**
   * The deleted_at IS NULL condition keeps the original deletion time on items already removed.
   */
  fun deleteItemsForEntry(deletedAt: Long, updatedAt: Long, entryId: String) = exec("item",
    "UPDATE item SET deleted_at = ?, updated_at = ? WHERE entry_id = ? AND deleted_at IS NULL", deletedAt, updatedAt, entryId)

  // ---- journal ----
  fun journalByDay(day: String): Query<Journal> = select("journal", "SELECT * FROM journal WHERE day = ?", day) {
    // draft_at at index 4 and saved_at at index 5 are read nullable.
    Journal(it.s(0), it.s(1), it.getString(2), it.s(3), it.getLong(4), it.getLong(5), it.l(6), it.l(7), it.getLong(8))
  }

  /** Saved, live journals, latest day first. */
  fun journals(limit: Long): Query<Journals> = select("journal",
    "SELECT * FROM journal WHERE saved_at IS NOT NULL AND deleted_at IS NULL ORDER BY day DESC LIMIT ?", limit) {
    // saved_at at index 5 is read with l, because the WHERE clause excludes NULL saved_at.
    // Journals therefore carries it as non-null, unlike journalByDay.
    Journals(it.s(0), it.s(1), it.getString(2), it.s(3), it.getLong(4), it.l(5), it.l(6), it.l(7), it.getLong(8))
  }

  /**
   * Writes the whole row in one statement, so every field must be passed with its current value to
   * keep it, text and draft included.
   */
  fun upsertJournal(
    day: String, text: String, mood: String?, draft: String, draftAt: Long?, savedAt: Long?, createdAt: Long, updatedAt: Long,
    deletedAt: Long?,
  ) = exec("journal", "INSERT OR REPLACE INTO journal(day, text, mood, draft, draft_at, saved_at, created_at, updated_at, deleted_at) " +
    "VALUES (${marks(9)})", day, text, mood, draft, draftAt, savedAt, createdAt, updatedAt, deletedAt)

  // ---- sync ----
  fun enqueueOutbox(key: String, deleted: Long, updatedAt: Long) =
    exec("outbox", "INSERT OR REPLACE INTO outbox(key, deleted, updated_at) VALUES (?, ?, ?)", key, deleted, updatedAt)

  /**
   * Returns oldest pending change first. Because enqueueOutbox replaces by key, a key changed
   * several times is listed once with its newest time. dequeueOutbox with the time that was read
   * removes it only if no later enqueue moved that time forward. For example, read at 100,
   * re-enqueued at 150, then dequeued with 100: the row stays.
   */
  fun outboxAll(limit: Long): Query<Outbox> =
    select("outbox", "SELECT * FROM outbox ORDER BY updated_at LIMIT ?", limit) { Outbox(it.s(0), it.l(1), it.l(2)) }

  fun outboxCount(): Query<Long> = select("outbox", "SELECT COUNT(*) FROM outbox") { it.l(0) }

  /** Drops [key] unless it was enqueued again after [updatedAt]. */
  fun dequeueOutbox(key: String, updatedAt: Long) =
    exec("outbox", "DELETE FROM outbox WHERE key = ? AND updated_at <= ?", key, updatedAt)

  /**
   * A key with no stored revision yields no row.
   */
  fun docRev(key: String): Query<Long> = select("doc_rev", "SELECT rev FROM doc_rev WHERE key = ?", key) { it.l(0) }

  fun setDocRev(key: String, rev: Long) = exec("doc_rev", "INSERT OR REPLACE INTO doc_rev(key, rev) VALUES (?, ?)", key, rev)

  fun syncState(key: String): Query<String> = select("sync_state", "SELECT value FROM sync_state WHERE key = ?", key) { it.s(0) }

  fun setSyncState(key: String, value_: String) =
    exec("sync_state", "INSERT OR REPLACE INTO sync_state(key, value) VALUES (?, ?)", key, value_)

  // ---- plumbing ----
  private fun <T : Any> select(table: String, sql: String, vararg args: Any?, mapper: (SqlCursor) -> T): Query<T> =
    object : Query<T>(mapper) {
      // Listeners attach under this one table name. exec notifies by the same name, so a query
      // reacts only to writes on its own table.
      override fun addListener(listener: Query.Listener) = driver.addListener(table, listener = listener)
      override fun removeListener(listener: Query.Listener) = driver.removeListener(table, listener = listener)
      // The arguments are captured when the Query is built and bound afresh every time it runs.
      // The SQL text's hash serves as the driver's statement identifier.
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(sql.hashCode(), sql, mapper, args.size) { bind(args) }
    }

  private fun exec(table: String, sql: String, vararg args: Any?): QueryResult<Long> {
    // The same hash is both the driver's statement id and the id passed to notifyQueries.
    val id = sql.hashCode()
    // The notification runs only after execute returns, so a statement that throws notifies no
    // listeners.
    return driver.execute(id, sql, args.size) { bind(args) }.also { notifyQueries(id) { emit -> emit(table) } }
  }

  /**
   * Each table gets its own DELETE and its own notification. Wrapping them in transaction makes
   * the whole list commit or roll back as one.
   */
  private fun wipe(vararg tables: String) = transaction { tables.forEach { exec(it, "DELETE FROM $it") } }

  /**
   * For example, marks(3) gives "?, ?, ?". The count must match the column list, or SQLite rejects
   * the statement.
   */
  private fun marks(n: Int) = List(n) { "?" }.joinToString(", ")

  /**
   * Binds in argument order by zero-based index. Long and Double values bind as themselves;
   * anything else is cast to String?. null therefore binds NULL, while an Int or Boolean throws
   * ClassCastException.
   */
  private fun SqlPreparedStatement.bind(args: Array<out Any?>) = args.forEachIndexed { i, v ->
    when (v) {
      is Long -> bindLong(i, v)
      is Double -> bindDouble(i, v)
      else -> bindString(i, v as String?)
    }
  }

  /**
   * Non-null readers for NOT NULL columns; a NULL at the index throws NullPointerException, so
   * nullable columns must be read with getString or getLong directly.
   */
  private fun SqlCursor.s(i: Int) = getString(i)!!
  private fun SqlCursor.l(i: Int) = getLong(i)!!

  /**
   * Positions follow the column order that SELECT * returns, so any added or reordered table
   * column must be mirrored in this mapper and the ones below.
   */
  private fun SqlCursor.screenshot() = Screenshot(s(0), s(1), s(2), l(3), getString(4), s(5), getString(6), l(7), getString(8),
    getString(9), l(10), l(11), getLong(12))

  private fun SqlCursor.thread() = Thread(s(0), s(1), s(2), s(3), s(4), l(5), getLong(6))

  /**
   * confidence at index 13 is asserted non-null. Indexes 1 to 3, 10 and 16 are read nullable.
   */
  private fun SqlCursor.event() = Event(s(0), getString(1), getString(2), getString(3), s(4), s(5), l(6), l(7), l(8), s(9),
    getString(10), s(11), s(12), getDouble(13)!!, s(14), s(15), getString(16), s(17), l(18), l(19), getLong(20))

  /**
   * event_id at index 1 and deleted_at at index 10 are the nullable columns.
   */
  private fun SqlCursor.inbox() = Inbox_item(s(0), getString(1), s(2), s(3), s(4), s(5), l(6), l(7), l(8), l(9), getLong(10))

  /**
   * audio_path at index 3 and fail_reason at index 5 are read nullable. transcript, title and note
   * at indexes 6 to 8 must be non-null.
   */
  private fun SqlCursor.voiceNote() = Voice_note(s(0), l(1), l(2), getString(3), s(4), getString(5), s(6), s(7), s(8), l(9), l(10),
    getLong(11))

  /**
   * Shared by every entry query, including the upload query, which copies from its result.
   */
  private fun SqlCursor.entry() = Entry(s(0), s(1), s(2), l(3), s(4), getString(5), l(6), s(7), s(8), s(9), getString(10),
    getString(11), s(12), getString(13), getString(14), getString(15), getString(16), getString(17), l(18), l(19), getLong(20))

  /**
   * due_at, event_id, decision_json, done_at, dismissed_at and deleted_at are the nullable
   * positions.
   */
  private fun SqlCursor.item() = Item(s(0), s(1), s(2), s(3), s(4), getLong(5), getString(6), l(7), getString(8), getLong(9),
    getLong(10), l(11), s(12), l(13), l(14), getLong(15))
}
