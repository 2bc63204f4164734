/*
 * Draws one list entry from a prepared (row, event, label) triple. It puts a month divider or a
 * rule above the entry, then the event row, which is faded once its end date key sorts before
 * today.
 */
package app.pelnotix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.pelnotix.core.model.TinyEvent

private class EventItemContent(
    private val items: List<Triple<Int, TinyEvent, String?>>,
    private val ui: TinyUi,
    private val today: String,
    private val openEvent: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (row, event, label) = items[index]
        // The label takes priority over the rule, and row 0 without a label gets no separator.
        when {
            label != null -> MonthDivider(label)
            row > 0 -> Rule(false)
        }
        val ended = dateKey(event.endAt) < today
        val openThis = remember(openEvent, event) { EventOpenAction(openEvent, event) }
        EventRow(ui = ui, event = event, faded = ended, onClick = openThis)
    }
}
