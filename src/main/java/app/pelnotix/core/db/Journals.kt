/*
 * Immutable journal row that keeps the saved text and a separate draft, each with its own
 * timestamp.
 */
package app.pelnotix.core.db

data class Journals(
    val day: String,
    val text: String,
    val mood: String?,
    val draft: String,
    val draft_at: Long?,
    val saved_at: Long,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
)
