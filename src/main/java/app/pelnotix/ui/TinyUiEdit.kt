/*
 * Saves an edited event. It collects the lockable fields that differ from the stored event and
 * stops if none do. Otherwise it builds a Planned from the new values plus the event's unchanged
 * fields and hands it to the pipeline.
 */
package app.pelnotix.ui

import app.pelnotix.core.merge.Planned
import app.pelnotix.core.model.LockableField
import app.pelnotix.core.model.TinyEvent

/** 保存编辑：只统计改动过的字段，没改就什么都不做；否则交给 Pipeline 更新。 */
internal suspend fun TinyUi.runEdit(
    title: String,
    event: TinyEvent,
    startAt: Long,
    endAt: Long,
    location: String?,
) {
    val changed = buildSet {
        if (title != event.title) add(LockableField.TITLE)
        // Start and end count as one TIME field. For example, moving only endAt yields {TIME}.
        if (startAt != event.startAt || endAt != event.endAt) add(LockableField.TIME)
        if (location != event.location) add(LockableField.LOCATION)
    }
    if (changed.isEmpty()) return
    val base = Planned(
        title = title, category = event.category, startAt = startAt, endAt = endAt,
        allDay = event.allDay, timezone = event.timezone, location = location,
        people = event.people, evidence = event.evidence, confidence = event.confidence,
    )
    // The changed set tells the pipeline which fields the user touched.
    pipeline.update(event, base, "你改了", changed)
}
