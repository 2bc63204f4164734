/*
 * Immutable holder for a thread's id, key, app, title and summary.
 */
package app.pelnotix.core.store

public data class ThreadRecord(
  val id: String,
  val key: String,
  val app: String,
  val title: String,
  val summary: String,
)
