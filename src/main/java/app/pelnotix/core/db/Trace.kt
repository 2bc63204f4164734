package app.pelnotix.core.db

/** Recorded steps for a screenshot. */
data class Trace(
    val screenshot_id: String,
    val steps: String,
    val updated_at: Long,
)
