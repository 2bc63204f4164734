package app.pelnotix.core.db

/** One line of a thread: its [side] and [text]. */
data class Thread_line(
    val id: String,
    val thread_id: String,
    val side: String,
    val text: String,
    val seen_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
)
