/*
 * Wraps an event or a to-do item behind one sealed type with a shared nullable time: the event's
 * start or the item's due date.
 */
package app.pelnotix.ui

import app.pelnotix.core.model.Item
import app.pelnotix.core.model.TinyEvent

internal sealed interface Line {
    val at: Long?
    data class Ev(val e: TinyEvent) : Line { override val at: Long? get() = e.startAt }
    data class Todo(val i: Item) : Line { override val at: Long? get() = i.dueAt }
}
