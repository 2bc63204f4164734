/*
 * Holds one serializable item of an entry, with snake_case JSON names, an optional due time and
 * decision, edit history, and timestamps marking it done, dismissed or deleted.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present when decoding.
 */
@Serializable
data class Item(
    val id: String,
    @SerialName("entry_id") val entryId: String,
    val kind: ItemKind,
    val text: String,
    val detail: String = "",
    @SerialName("due_at") val dueAt: Long? = null,
    @SerialName("event_id") val eventId: String? = null,
    @SerialName("needs_decision") val needsDecision: Boolean = false,
    val decision: DecisionSpec? = null,
    @SerialName("done_at") val doneAt: Long? = null,
    @SerialName("dismissed_at") val dismissedAt: Long? = null,
    val sort: Int = 0,
    val history: List<HistoryEntry> = emptyList(),
    @SerialName("created_at") val createdAt: Long,
    @SerialName("updated_at") val updatedAt: Long,
    @SerialName("deleted_at") val deletedAt: Long? = null,
) {
    /**
     * Has no backing field, so it is not serialized; dismissedAt = 5 alone gives false.
     */
    val open: Boolean get() = doneAt == null && dismissedAt == null && deletedAt == null
}
