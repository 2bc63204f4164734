/*
 * Draws list element i as a QuestionCard, passing the TinyUi value and openEntry callback through.
 */
package app.pelnotix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.pelnotix.core.model.Item

internal class ScheduleQuestionItem(
  private val items: List<Any?>,
  private val ui: TinyUi,
  private val openEntry: (String) -> Unit,
) {
  @Composable
  operator fun LazyItemScope.invoke(i: Int) {
    // The cast throws if the element is not an Item.
    val item: Item = items[i] as Item
    QuestionCard(ui, item, openEntry)
  }
}
