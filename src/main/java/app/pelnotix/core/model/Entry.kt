/*
 * Defines a serializable record for one captured entry, with snake_case JSON keys, optional digest
 * text, media pointers, conversation links and a soft-delete timestamp.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded JSON, but id, kind, source, status and the
 * captured, created and updated timestamps have no defaults and must be present.
 */
@Serializable
data class Entry(
    val id: String,
    val kind: EntryKind,
    val source: EntrySource,
    @SerialName("captured_at") val capturedAt: Long,
    val status: EntryStatus,
    @SerialName("fail_reason") val failReason: String? = null,
    @SerialName("retry_count") val retryCount: Int = 0,

    // Digest 值
    val title: String = "",
    val summary: String = "",
    @SerialName("raw_text") val rawText: String = "",

    // Asset 指针
    @SerialName("media_path") val mediaPath: String? = null,
    @SerialName("media_key") val mediaKey: String? = null,
    val media: MediaMeta = MediaMeta(),

    // Conversation 关联
    @SerialName("thread_id") val threadId: String? = null,
    val say: String? = null,
    @SerialName("applied_json") val appliedJson: String? = null,

    @SerialName("created_at") val createdAt: Long,
    @SerialName("updated_at") val updatedAt: Long,
    @SerialName("deleted_at") val deletedAt: Long? = null,
) {
    /**
     * An entry counts as deleted once deletedAt holds any value, zero included.
     */
    val isDeleted: Boolean get() = deletedAt != null
}
