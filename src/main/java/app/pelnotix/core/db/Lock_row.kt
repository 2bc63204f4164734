/*
 * Lock row: a lock name, its owner string and an expires_at time as a Long.
 */
package app.pelnotix.core.db

data class Lock_row(
    val name: String,
    val owner: String,
    val expires_at: Long,
)
