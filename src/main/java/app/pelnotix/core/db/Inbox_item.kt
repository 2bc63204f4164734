/*
 * Holds one inbox row as an immutable value; only event_id and deleted_at may be null.
 */
package app.pelnotix.core.db

data class Inbox_item(
    val id: String,
    val event_id: String?,
    val screenshot_id: String,
    val reason: String,
    val action_json: String,
    val note: String,
    val expires_at: Long,
    val resolved: Long,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?
)
