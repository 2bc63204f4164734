/*
 * Rejection row that pairs an id with a fingerprint string, plus created, updated and nullable
 * deleted timestamps.
 */
package app.pelnotix.core.db

data class Rejection(
    val id: String,
    val fingerprint: String,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
)
