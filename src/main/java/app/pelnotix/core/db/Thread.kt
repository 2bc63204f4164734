package app.pelnotix.core.db

/** A thread identified by [key] within an [app], with its title and summary. */
data class Thread(
    val id: String,
    val key: String,
    val app: String,
    val title: String,
    val summary: String,
    val updated_at: Long,
    val deleted_at: Long?,
)
