package app.pelnotix.core.model

import kotlinx.serialization.Serializable

/**
 * One day's journal: [text] is what the user wrote, [draft] what the assistant drafted.
 */
@Serializable
data class Journal(
    val day: String,
    val text: String = "",
    val mood: String? = null,
    val draft: String = "",
    val draftAt: Long? = null,
    val savedAt: Long? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
)
