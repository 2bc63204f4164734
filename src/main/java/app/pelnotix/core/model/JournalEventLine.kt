package app.pelnotix.core.model

import kotlinx.serialization.Serializable

/**
 * A single journal event.
 *
 * This is a lightweight, serializable representation of the event's text and when-value.
 */
@Serializable
data class JournalEventLine(val text: String, val `when`: String = "")
