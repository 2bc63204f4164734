/*
 * Holds one event as read-only values: title, category, start and end times, status, confidence,
 * evidence and history, with nullable links to a calendar, thread and screenshot.
 */
package app.pelnotix.core.model

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates the serializer, so Category, EventStatus,
 * EventSnapshot and HistoryEntry must also be serializable for this to compile.
 */
@Serializable
data class TinyEvent(
    val id: String,
    val calendarId: String?,
    val threadId: String?,
    val screenshotId: String?,
    val title: String,
    val category: Category,
    val startAt: Long,
    val endAt: Long,
    val allDay: Boolean,
    val timezone: String,
    val location: String?,
    val people: List<String>,
    val evidence: List<String>,
    val confidence: Double,
    val status: EventStatus,
    val lockedFields: Set<String>,
    val snapshot: EventSnapshot?,
    val history: List<HistoryEntry>,
    val createdAt: Long,
    val updatedAt: Long,
)
