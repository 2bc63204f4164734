/*
 * Binds one event to a no-argument click callback that reports its id.
 */
package app.pelnotix.ui

import app.pelnotix.core.model.TinyEvent

internal class EventOpenAction(
    private val openEvent: (String) -> Unit,
    private val event: TinyEvent,
) : () -> Unit {
    override fun invoke() {
        openEvent(event.id)
    }
}
