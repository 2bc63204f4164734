/*
 * Immutable tally of pushed, conflicting, pulled and uploaded counts, plus an optional error
 * message.
 */
package app.pelnotix.core.sync

/**
 * Every count defaults to zero and error defaults to null.
 */
data class SyncReport(
    val pushed: Int = 0,
    val conflicts: Int = 0,
    val pulled: Int = 0,
    val uploaded: Int = 0,
    val error: String? = null,
)
