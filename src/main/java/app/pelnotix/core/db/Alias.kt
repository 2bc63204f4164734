/*
 * Immutable alias row; contact_id and deleted_at may be null.
 */
package app.pelnotix.core.db

data class Alias(
    val id: String,
    val alias: String,
    val contact_id: String?,
    val name: String,
    val source: String,
    val updated_at: Long,
    val deleted_at: Long?
)
