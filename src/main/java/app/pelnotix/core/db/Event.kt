package app.pelnotix.core.db

/**
 * A calendar event row. `locked_fields`, `snapshot` and `history` hold the
 * event's lock and version data as text.
 */
data class Event(
  val id: String,
  val calendar_id: String?,
  val thread_id: String?,
  val screenshot_id: String?,
  val title: String,
  val category: String,
  val start_at: Long,
  val end_at: Long,
  val all_day: Long,
  val timezone: String,
  val location: String?,
  val people: String,
  val evidence: String,
  val confidence: Double,
  val status: String,
  val locked_fields: String,
  val snapshot: String?,
  val history: String,
  val created_at: Long,
  val updated_at: Long,
  val deleted_at: Long?,
)
