/*
 * Defines the SQLDelight database object and schema for a SQLite store. The database class
 * inherits transaction handling and exposes one TinyQueries bound to its driver. The nested Schema
 * either builds every table, index and the full-text search table at version 5 in one pass, or
 * upgrades an older file one version step at a time. Upgrades go through migrate, which splits the
 * version range at each AfterVersion callback so that each callback sees the schema as it stands
 * right after its version. The version-5 step also copies rows from the older screenshot,
 * voice_note, event and inbox_item tables into entry and item, and queues entry, item and event
 * rows in outbox.
 */
package app.pelnotix.core.db.core

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import app.pelnotix.core.db.TinyDatabase
import app.pelnotix.core.db.TinyQueries

/**
 * Inherits transaction support from TransacterImpl and builds its queries on the same driver, so
 * both work through the one driver passed in.
 */
internal class TinyDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver),
  TinyDatabase {
  /**
   * Built once per database instance, so every caller of tinyQueries gets this same object.
   */
  override val tinyQueries: TinyQueries = TinyQueries(driver)

  /**
   * Holds no state. create and migrate work only through the driver passed to them, so one Schema
   * serves every database file.
   */
  object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Must equal the highest step in migrateInternal, because create writes the version-5 layout
    // directly. A new version needs matching DDL both in create and in a new migrateInternal
    // block.
    override val version: Long
      get() = 5

    // Runs on an empty database and issues the statements in sequence, with tables before the
    // indexes that reference them. It still creates the screenshot, voice_note, event and
    // inbox_item tables that the version-5 step copies from.
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Each statement passes a null identifier, so the driver does not cache it, and 0 bound
      // parameters. asset_id is UNIQUE, so a second row with the same asset_id is rejected.
      driver.execute(null, """
          |CREATE TABLE screenshot (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    asset_id TEXT NOT NULL UNIQUE,
          |    source TEXT NOT NULL,
          |    taken_at INTEGER NOT NULL,
          |    thread_key TEXT,
          |    status TEXT NOT NULL,
          |    fail_reason TEXT,
          |    retry_count INTEGER NOT NULL DEFAULT 0,
          |    ocr_text TEXT,
          |    thumbnail_path TEXT,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER
          |)
          """.trimMargin(), 0)
      // key is UNIQUE besides the id primary key, so there is one thread row per key. summary may
      // be left out on insert.
      driver.execute(null, """
          |CREATE TABLE thread (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    key TEXT NOT NULL UNIQUE,
          |    app TEXT NOT NULL,
          |    title TEXT NOT NULL,
          |    summary TEXT NOT NULL DEFAULT '',
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER
          |)
          """.trimMargin(), 0)
      // The UNIQUE triple stores the same text on the same side of one thread only once. An
      // identical second insert violates the constraint.
      driver.execute(null, """
          |CREATE TABLE thread_line (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    thread_id TEXT NOT NULL,
          |    side TEXT NOT NULL,
          |    text TEXT NOT NULL,
          |    seen_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER,
          |    UNIQUE (thread_id, side, text)
          |)
          """.trimMargin(), 0)
      // people, evidence, locked_fields and history default to the text '[]', so omitted values
      // read back as an empty array literal rather than null. start_at, end_at, confidence and
      // timezone have no default and must be supplied.
      driver.execute(null, """
          |CREATE TABLE event (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    calendar_id TEXT,
          |    thread_id TEXT,
          |    screenshot_id TEXT,
          |    title TEXT NOT NULL,
          |    category TEXT NOT NULL,
          |    start_at INTEGER NOT NULL,
          |    end_at INTEGER NOT NULL,
          |    all_day INTEGER NOT NULL DEFAULT 0,
          |    timezone TEXT NOT NULL,
          |    location TEXT,
          |    people TEXT NOT NULL DEFAULT '[]',
          |    evidence TEXT NOT NULL DEFAULT '[]',
          |    confidence REAL NOT NULL,
          |    status TEXT NOT NULL,
          |    locked_fields TEXT NOT NULL DEFAULT '[]',
          |    snapshot TEXT,
          |    history TEXT NOT NULL DEFAULT '[]',
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER
          |)
          """.trimMargin(), 0)
      // screenshot_id is required while event_id may be null. resolved defaults to 0, which the
      // version-5 copy treats as not dismissed.
      driver.execute(null, """
          |CREATE TABLE inbox_item (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    event_id TEXT,
          |    screenshot_id TEXT NOT NULL,
          |    reason TEXT NOT NULL,
          |    action_json TEXT NOT NULL,
          |    note TEXT NOT NULL,
          |    expires_at INTEGER NOT NULL,
          |    resolved INTEGER NOT NULL DEFAULT 0,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER
          |)
          """.trimMargin(), 0)
      // fingerprint is UNIQUE, so each fingerprint can be recorded once.
      driver.execute(null, """
          |CREATE TABLE rejection (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    fingerprint TEXT NOT NULL UNIQUE,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER
          |)
          """.trimMargin(), 0)
      // Each alias text maps to one row. contact_id may be null while name and source are
      // required.
      driver.execute(null, """
          |CREATE TABLE alias (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    alias TEXT NOT NULL UNIQUE,
          |    contact_id TEXT,
          |    name TEXT NOT NULL,
          |    source TEXT NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER
          |)
          """.trimMargin(), 0)
      // One row per day text, holding a used count.
      driver.execute(null, """
          |CREATE TABLE daily_usage (
          |    day TEXT NOT NULL PRIMARY KEY,
          |    used INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // One row per name, recording an owner and an expires_at value.
      driver.execute(null, """
          |CREATE TABLE lock_row (
          |    name TEXT NOT NULL PRIMARY KEY,
          |    owner TEXT NOT NULL,
          |    expires_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Keyed by screenshot_id alone, so each screenshot has at most one steps row.
      driver.execute(null, """
          |CREATE TABLE trace (
          |    screenshot_id TEXT NOT NULL PRIMARY KEY,
          |    steps TEXT NOT NULL,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE voice_note (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    recorded_at INTEGER NOT NULL,
          |    duration_ms INTEGER NOT NULL,
          |    audio_path TEXT,
          |    status TEXT NOT NULL,
          |    fail_reason TEXT,
          |    transcript TEXT NOT NULL DEFAULT '',
          |    title TEXT NOT NULL DEFAULT '',
          |    note TEXT NOT NULL DEFAULT '',
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER
          |)
          """.trimMargin(), 0)
      // Same layout as the entry table that the version-5 step creates. legacy_screenshot_id and
      // legacy_voice_id are filled by that step with the source row id.
      driver.execute(null, """
          |CREATE TABLE entry (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    kind TEXT NOT NULL,
          |    source TEXT NOT NULL,
          |    captured_at INTEGER NOT NULL,
          |    status TEXT NOT NULL,
          |    fail_reason TEXT,
          |    retry_count INTEGER NOT NULL DEFAULT 0,
          |    title TEXT NOT NULL DEFAULT '',
          |    summary TEXT NOT NULL DEFAULT '',
          |    raw_text TEXT NOT NULL DEFAULT '',
          |    media_path TEXT,
          |    media_key TEXT,
          |    media_json TEXT NOT NULL DEFAULT '{}',
          |    thread_id TEXT,
          |    say TEXT,
          |    applied_json TEXT,
          |    legacy_screenshot_id TEXT,
          |    legacy_voice_id TEXT,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER
          |)
          """.trimMargin(), 0)
      // entry_id is required. sort and needs_decision default to 0 and history defaults to '[]'.
      driver.execute(null, """
          |CREATE TABLE item (
          |    id TEXT NOT NULL PRIMARY KEY,
          |    entry_id TEXT NOT NULL,
          |    kind TEXT NOT NULL,
          |    text TEXT NOT NULL,
          |    detail TEXT NOT NULL DEFAULT '',
          |    due_at INTEGER,
          |    event_id TEXT,
          |    needs_decision INTEGER NOT NULL DEFAULT 0,
          |    decision_json TEXT,
          |    done_at INTEGER,
          |    dismissed_at INTEGER,
          |    sort INTEGER NOT NULL DEFAULT 0,
          |    history TEXT NOT NULL DEFAULT '[]',
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER
          |)
          """.trimMargin(), 0)
      // Keyed by day, so there is one journal row per day text.
      driver.execute(null, """
          |CREATE TABLE journal (
          |    day TEXT NOT NULL PRIMARY KEY,
          |    text TEXT NOT NULL DEFAULT '',
          |    mood TEXT,
          |    draft TEXT NOT NULL DEFAULT '',
          |    draft_at INTEGER,
          |    saved_at INTEGER,
          |    created_at INTEGER NOT NULL,
          |    updated_at INTEGER NOT NULL,
          |    deleted_at INTEGER
          |)
          """.trimMargin(), 0)
      // One row per key with a deleted flag. The migration fills keys shaped 'table/id', such as
      // 'entry/abc'.
      driver.execute(null, """
          |CREATE TABLE outbox (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    deleted INTEGER NOT NULL DEFAULT 0,
          |    updated_at INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Holds a single rev number per key.
      driver.execute(null, """
          |CREATE TABLE doc_rev (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    rev INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // Plain key-to-text pairs, one value per key.
      driver.execute(null, """
          |CREATE TABLE sync_state (
          |    key TEXT NOT NULL PRIMARY KEY,
          |    value TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      // In each composite index the leading column serves an equality filter and the later ones a
      // range or ordering. For example, screenshot_status covers status = ? ordered by taken_at.
      driver.execute(null, "CREATE INDEX screenshot_status ON screenshot(status, taken_at)", 0)
      driver.execute(null, "CREATE INDEX event_start ON event(status, start_at)", 0)
      driver.execute(null,
          "CREATE INDEX voice_note_recorded ON voice_note(deleted_at, recorded_at)", 0)
      // captured_at is stored descending, matching a newest-first scan within one deleted_at
      // value.
      driver.execute(null,
          "CREATE INDEX entry_timeline ON entry(deleted_at, captured_at DESC)", 0)
      driver.execute(null, "CREATE INDEX entry_status ON entry(status, captured_at)", 0)
      // With equality filters on deleted_at, done_at and dismissed_at, the index can still order
      // or range on due_at.
      driver.execute(null,
          "CREATE INDEX item_open ON item(deleted_at, done_at, dismissed_at, due_at)", 0)
      // Lets the item rows of one entry be looked up by entry_id.
      driver.execute(null, "CREATE INDEX item_entry ON item(entry_id)", 0)
      // FTS4 stores ref_type and ref_id with each row, but through notindexed only content is
      // tokenized for MATCH.
      driver.execute(null,
          """
          |CREATE VIRTUAL TABLE search_index USING fts4(ref_type, ref_id, content, notindexed=ref_type, notindexed=ref_id)
          """.trimMargin(),
          0)
      return QueryResult.Unit
    }

    // Applies each version step whose target lies in the range (oldVersion, newVersion]. For 1 to
    // 5 all four blocks run; for 3 to 4 only the voice_note block runs. Blocks run in ascending
    // order, so the version-5 block can copy from the voice_note table made by the version-4
    // block.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // Step to version 2: adds trace.
      if (oldVersion <= 1 && newVersion > 1) {
        driver.execute(null, """
        |CREATE TABLE trace (
        |    screenshot_id TEXT NOT NULL PRIMARY KEY,
        |    steps TEXT NOT NULL,
        |    updated_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
      }
      // Step to version 3: rebuilds search_index.
      if (oldVersion <= 2 && newVersion > 2) {
        // Dropping first lets the step run whether or not a search_index already exists. Any rows
        // it held are discarded.
        driver.execute(null, "DROP TABLE IF EXISTS search_index", 0)
        driver.execute(null,
            """
        |CREATE VIRTUAL TABLE search_index USING fts4(ref_type, ref_id, content, notindexed=ref_type, notindexed=ref_id)
        """.trimMargin(), 0)
      }
      // Step to version 4: adds voice_note and its index.
      if (oldVersion <= 3 && newVersion > 3) {
        driver.execute(null, """
        |CREATE TABLE voice_note (
        |    id TEXT NOT NULL PRIMARY KEY,
        |    recorded_at INTEGER NOT NULL,
        |    duration_ms INTEGER NOT NULL,
        |    audio_path TEXT,
        |    status TEXT NOT NULL,
        |    fail_reason TEXT,
        |    transcript TEXT NOT NULL DEFAULT '',
        |    title TEXT NOT NULL DEFAULT '',
        |    note TEXT NOT NULL DEFAULT '',
        |    created_at INTEGER NOT NULL,
        |    updated_at INTEGER NOT NULL,
        |    deleted_at INTEGER
        |)
        """.trimMargin(), 0)
        driver.execute(null,
            "CREATE INDEX voice_note_recorded ON voice_note(deleted_at, recorded_at)", 0)
      }
      // Step to version 5: creates the new tables and then copies legacy rows. The copies must
      // follow the CREATE statements, and the outbox inserts must follow the entry and item copies
      // they read from. For example, a screenshot with source 'library' and status 'queued'
      // becomes an image entry with source 'photos' and status 'pending', and a null ocr_text
      // becomes an empty raw_text.
      if (oldVersion <= 4 && newVersion > 4) {
        driver.execute(null, """
        |CREATE TABLE entry (
        |    id TEXT NOT NULL PRIMARY KEY,
        |    kind TEXT NOT NULL,
        |    source TEXT NOT NULL,
        |    captured_at INTEGER NOT NULL,
        |    status TEXT NOT NULL,
        |    fail_reason TEXT,
        |    retry_count INTEGER NOT NULL DEFAULT 0,
        |    title TEXT NOT NULL DEFAULT '',
        |    summary TEXT NOT NULL DEFAULT '',
        |    raw_text TEXT NOT NULL DEFAULT '',
        |    media_path TEXT,
        |    media_key TEXT,
        |    media_json TEXT NOT NULL DEFAULT '{}',
        |    thread_id TEXT,
        |    say TEXT,
        |    applied_json TEXT,
        |    legacy_screenshot_id TEXT,
        |    legacy_voice_id TEXT,
        |    created_at INTEGER NOT NULL,
        |    updated_at INTEGER NOT NULL,
        |    deleted_at INTEGER
        |)
        """.trimMargin(), 0)
        driver.execute(null,
            "CREATE INDEX entry_timeline ON entry(deleted_at, captured_at DESC)", 0)
        driver.execute(null, "CREATE INDEX entry_status ON entry(status, captured_at)", 0)
        driver.execute(null, """
        |CREATE TABLE item (
        |    id TEXT NOT NULL PRIMARY KEY,
        |    entry_id TEXT NOT NULL,
        |    kind TEXT NOT NULL,
        |    text TEXT NOT NULL,
        |    detail TEXT NOT NULL DEFAULT '',
        |    due_at INTEGER,
        |    event_id TEXT,
        |    needs_decision INTEGER NOT NULL DEFAULT 0,
        |    decision_json TEXT,
        |    done_at INTEGER,
        |    dismissed_at INTEGER,
        |    sort INTEGER NOT NULL DEFAULT 0,
        |    history TEXT NOT NULL DEFAULT '[]',
        |    created_at INTEGER NOT NULL,
        |    updated_at INTEGER NOT NULL,
        |    deleted_at INTEGER
        |)
        """.trimMargin(), 0)
        driver.execute(null,
            "CREATE INDEX item_open ON item(deleted_at, done_at, dismissed_at, due_at)", 0)
        driver.execute(null, "CREATE INDEX item_entry ON item(entry_id)", 0)
        driver.execute(null, """
        |CREATE TABLE journal (
        |    day TEXT NOT NULL PRIMARY KEY,
        |    text TEXT NOT NULL DEFAULT '',
        |    mood TEXT,
        |    draft TEXT NOT NULL DEFAULT '',
        |    draft_at INTEGER,
        |    saved_at INTEGER,
        |    created_at INTEGER NOT NULL,
        |    updated_at INTEGER NOT NULL,
        |    deleted_at INTEGER
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TABLE outbox (
        |    key TEXT NOT NULL PRIMARY KEY,
        |    deleted INTEGER NOT NULL DEFAULT 0,
        |    updated_at INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TABLE doc_rev (
        |    key TEXT NOT NULL PRIMARY KEY,
        |    rev INTEGER NOT NULL
        |)
        """.trimMargin(), 0)
        driver.execute(null, """
        |CREATE TABLE sync_state (
        |    key TEXT NOT NULL PRIMARY KEY,
        |    value TEXT NOT NULL
        |)
        """.trimMargin(), 0)
        // Copy legacy screenshots, voice notes, events and inbox items into entry/item and queue them in the outbox.
        driver.execute(null, """
        |INSERT INTO entry(id, kind, source, captured_at, status, fail_reason, retry_count, raw_text, media_path, legacy_screenshot_id, created_at, updated_at, deleted_at)
        |SELECT id, 'image',
        |    CASE source WHEN 'library' THEN 'photos' WHEN 'share' THEN 'share' ELSE 'intent' END,
        |    taken_at,
        |    CASE status WHEN 'new' THEN 'pending' WHEN 'queued' THEN 'pending' WHEN 'processing' THEN 'processing'
        |                WHEN 'skipped' THEN 'skipped' WHEN 'failed' THEN 'failed' ELSE 'done' END,
        |    fail_reason, retry_count, COALESCE(ocr_text, ''), thumbnail_path, id, created_at, updated_at, deleted_at
        |FROM screenshot
        """.trimMargin(), 0)
        // Voice notes become audio entries with source 'voice'. Status 'done' and 'failed' carry
        // over and any other status becomes 'pending'; title, note and transcript map to title,
        // summary and raw_text. Ids are reused unchanged, as for screenshots, so voice note ids
        // must not equal screenshot ids or the entry primary key rejects the insert.
        driver.execute(null, """
        |INSERT INTO entry(id, kind, source, captured_at, status, fail_reason, title, summary, raw_text, media_path, legacy_voice_id, created_at, updated_at, deleted_at)
        |SELECT id, 'audio', 'voice', recorded_at,
        |    CASE status WHEN 'done' THEN 'done' WHEN 'failed' THEN 'failed' ELSE 'pending' END,
        |    fail_reason, title, note, transcript, audio_path, id, created_at, updated_at, deleted_at
        |FROM voice_note
        """.trimMargin(), 0)
        // Only undeleted events that have a screenshot become items. Their entry_id is that
        // screenshot id, which matches the entry copied above. The item id is 'ev_' plus the event
        // id, so event 'e1' gives item 'ev_e1' with event_id 'e1'. An event whose status is not
        // 'active' is copied already soft-deleted at its updated_at.
        driver.execute(null, """
        |INSERT INTO item(id, entry_id, kind, text, detail, event_id, created_at, updated_at, deleted_at)
        |SELECT 'ev_' || id, screenshot_id, 'event', title, COALESCE(location, ''), id, created_at, updated_at,
        |    CASE WHEN status = 'active' THEN NULL ELSE updated_at END
        |FROM event WHERE screenshot_id IS NOT NULL AND deleted_at IS NULL
        """.trimMargin(), 0)
        // Undeleted inbox items keep their own id and become event items flagged needs_decision =
        // 1. The note becomes the item text, and any resolved value other than 0 sets dismissed_at
        // to updated_at.
        driver.execute(null, """
        |INSERT INTO item(id, entry_id, kind, text, event_id, needs_decision, dismissed_at, created_at, updated_at)
        |SELECT id, screenshot_id, 'event', note, event_id, 1, CASE WHEN resolved = 0 THEN NULL ELSE updated_at END, created_at, updated_at
        |FROM inbox_item WHERE deleted_at IS NULL
        """.trimMargin(), 0)
        // Every entry, deleted or not, gets an outbox key 'entry/<id>' that keeps its updated_at.
        // deleted is 1 when deleted_at is set.
        driver.execute(null, """
        |INSERT INTO outbox(key, deleted, updated_at) SELECT 'entry/' || id, CASE WHEN deleted_at IS NULL THEN 0 ELSE 1 END, updated_at FROM entry
        """.trimMargin(), 0)
        // Items are queued the same way. The 'item/' prefix keeps these keys apart from entry keys
        // under the outbox primary key.
        driver.execute(null, """
        |INSERT INTO outbox(key, deleted, updated_at) SELECT 'item/' || id, CASE WHEN deleted_at IS NULL THEN 0 ELSE 1 END, updated_at FROM item
        """.trimMargin(), 0)
        // All event rows are queued, including soft-deleted ones and those without a screenshot
        // that were not copied into item.
        driver.execute(null, """
        |INSERT INTO outbox(key, deleted, updated_at) SELECT 'event/' || id, CASE WHEN deleted_at IS NULL THEN 0 ELSE 1 END, updated_at FROM event
        """.trimMargin(), 0)
      }
      return QueryResult.Unit
    }

    // Runs migrateInternal in segments split at callback versions. For example, for 2 to 5 with
    // one callback at afterVersion 3, migrateInternal(2, 4) rebuilds search_index and adds
    // voice_note, the callback runs on the version-4 schema, and migrateInternal(4, 5) performs
    // the entry and item step.
    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Keeps callbacks with oldVersion <= afterVersion < newVersion. For 2 to 5 that is 2, 3 and
      // 4; callbacks at 1 or 5 are ignored.
      val callbacksWithinBounds = callbacks.filter { it.afterVersion in (oldVersion..<newVersion) }
      // Tracks the version the schema has reached, so each segment starts where the previous one
      // ended.
      var lastVersion = oldVersion
      // Migrate up to each callback's version, run the callback, then continue from there.
      callbacksWithinBounds.sortedBy { it.afterVersion }.forEach { callback ->
        migrateInternal(driver, oldVersion = lastVersion, newVersion = callback.afterVersion + 1)
        // The callback gets the same driver, with the schema at afterVersion + 1. If two callbacks
        // share an afterVersion, both run, and the second segment spans an empty range, so its
        // migrateInternal call does nothing.
        callback.block(driver)
        lastVersion = callback.afterVersion + 1
      }
      // Covers the versions after the last callback, or the whole range when no callback fell
      // inside it.
      if (lastVersion < newVersion) {
        migrateInternal(driver, oldVersion = lastVersion, newVersion = newVersion)
      }
      return QueryResult.Unit
    }
  }
}
