/*
 * Event commands for callers: create returns the new event id, while update and cancel return
 * nothing.
 */
package app.pelnotix.core

import app.pelnotix.core.merge.Planned
import app.pelnotix.core.model.TinyEvent

interface Events {
    suspend fun createEvent(p: Planned, entryId: String, history: String): String
    suspend fun updateEvent(target: TinyEvent, p: Planned, why: String)
    suspend fun cancelEvent(eventId: String)
}
