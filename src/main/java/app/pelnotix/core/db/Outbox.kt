/*
 * Outbox row keyed by a string, with deleted stored as a Long rather than a Boolean.
 */
package app.pelnotix.core.db

data class Outbox(
    val key: String,
    val deleted: Long,
    val updated_at: Long,
)
