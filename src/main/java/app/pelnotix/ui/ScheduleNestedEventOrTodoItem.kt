/*
 * Draws list element i as an event line that opens its event by id on click, or as a to-do row.
 */
package app.pelnotix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ScheduleNestedEventOrTodoItem(
  private val items: List<Any?>,
  private val openEvent: (String) -> Unit,
  private val ui: TinyUi,
  private val openEntry: (String) -> Unit,
) {
  @Composable
  operator fun LazyItemScope.invoke(i: Int) {
    // The cast throws ClassCastException if the element is not a Line.
    val line: Line = items[i] as Line
    when (line) {
      is Line.Ev -> EventLine(line.e, line.e.startAt == line.e.startAt) { openEvent(line.e.id) }
      is Line.Todo -> TodoRow(ui, line.i, openEntry)
    }
  }
}
