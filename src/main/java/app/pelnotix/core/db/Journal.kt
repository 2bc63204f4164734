/*
 * Holds one journal row as an immutable value; mood, draft_at, saved_at and deleted_at may be
 * null.
 */
package app.pelnotix.core.db

data class Journal(
    val day: String,
    val text: String,
    val mood: String?,
    val draft: String,
    val draft_at: Long?,
    val saved_at: Long?,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?
)
