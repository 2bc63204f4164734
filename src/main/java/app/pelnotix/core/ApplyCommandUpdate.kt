/*
 * Applies a user's change request to an existing event. Fields the action leaves out or blank keep
 * the event's values. The result is saved through assistant.events.updateEvent, and a reply is
 * returned with the title, the start time and any new location.
 */
package app.pelnotix.core

import app.pelnotix.core.merge.Planned
import app.pelnotix.core.merge.TimeParse
import app.pelnotix.core.model.TinyEvent
import app.pelnotix.core.model.UAction

/** 改相关之前说的事。 */
internal class ApplyCommandUpdate(
    private val action: UAction,
    private val assistant: Assistant,
) {
    suspend operator fun invoke(event: TinyEvent): String {
        val start = action.start?.let { TimeParse.toEpochMs(it, event.timezone) } ?: event.startAt
        // The end must fall after the start; otherwise the old duration is kept, with a minimum of
        // 15 minutes (900,000 ms). For example, an hour-long event moved to 14:00 with no end
        // given now ends at 15:00.
        val end = action.end?.let { TimeParse.toEpochMs(it, event.timezone) }?.takeIf { it > start }
            ?: (start + (event.endAt - event.startAt).coerceAtLeast(15 * 60_000L))
        val title = action.title?.trim()?.takeIf { it.isNotEmpty() } ?: event.title
        val location = action.location?.trim()?.takeIf { it.isNotEmpty() } ?: event.location
        val planned = Planned(
            title = title,
            category = event.category,
            startAt = start,
            endAt = end,
            allDay = event.allDay,
            timezone = event.timezone,
            location = location,
            people = event.people,
            evidence = event.evidence,
            confidence = event.confidence,
        )
        assistant.events.updateEvent(event, planned, "你说的")
        return planned.title + " → " + assistant.pretty(TimeParse.iso(start, event.timezone)) +
            (if (planned.location != event.location) " @" + planned.location else "")
    }
}
