package app.pelnotix.core.db

/**
 * A single captured entry row. `raw_text`, `media_json` and `applied_json`
 * hold encoded payloads as text.
 */
data class Entry(
  val id: String,
  val kind: String,
  val source: String,
  val captured_at: Long,
  val status: String,
  val fail_reason: String?,
  val retry_count: Long,
  val title: String,
  val summary: String,
  val raw_text: String,
  val media_path: String?,
  val media_key: String?,
  val media_json: String,
  val thread_id: String?,
  val say: String?,
  val applied_json: String?,
  val legacy_screenshot_id: String?,
  val legacy_voice_id: String?,
  val created_at: Long,
  val updated_at: Long,
  val deleted_at: Long?,
)
