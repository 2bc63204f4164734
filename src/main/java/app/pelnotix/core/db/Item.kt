/*
 * Holds one item row as an immutable value whose nullable fields are due_at, event_id,
 * decision_json, done_at, dismissed_at and deleted_at.
 */
package app.pelnotix.core.db

/**
 * Data class equality compares all sixteen fields.
 */
data class Item(
    val id: String,
    val entry_id: String,
    val kind: String,
    val text: String,
    val detail: String,
    val due_at: Long?,
    val event_id: String?,
    val needs_decision: Long,
    val decision_json: String?,
    val done_at: Long?,
    val dismissed_at: Long?,
    val sort: Long,
    val history: String,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?
)
