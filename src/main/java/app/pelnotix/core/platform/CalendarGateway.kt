/*
 * Calendar port: create stores a Planned event with alarms and notes and returns an id or null,
 * which fetch, update and delete then take.
 */
package app.pelnotix.core.platform

import app.pelnotix.core.merge.Planned

/** 日历读写。 */
interface CalendarGateway {
    suspend fun create(p: Planned, alarms: List<Alarm>, notes: String): String?  // 返回 calendarId
    fun hasAccess(): Boolean
    suspend fun fetch(calendarId: String): CalendarEntry?
    suspend fun update(calendarId: String, p: Planned, alarms: List<Alarm>, notes: String): Boolean
    suspend fun delete(calendarId: String): Boolean
}
