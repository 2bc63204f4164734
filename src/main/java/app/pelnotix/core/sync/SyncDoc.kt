package app.pelnotix.core.sync

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** One synced document. */
@Serializable
data class SyncDoc(
    val key: String,
    val rev: Long,
    val deleted: Boolean = false,
    /** Opaque JSON value; null when there is no payload. */
    val body: JsonElement? = null,
)
