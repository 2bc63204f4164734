/*
 * Immutable record of an event's title, start and end times, all-day flag, optional location and
 * people, serializable through kotlinx.serialization.
 */
package app.pelnotix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class EventSnapshot(
    val title: String,
    val startAt: Long,
    val endAt: Long,
    val allDay: Boolean,
    val location: String?,
    val people: List<String>,
)
