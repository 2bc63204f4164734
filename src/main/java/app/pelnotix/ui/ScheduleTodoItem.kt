package app.pelnotix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import app.pelnotix.core.model.Item

internal class ScheduleTodoItem(
  private val items: List<Any?>,
  private val ui: TinyUi,
  private val openEntry: (String) -> Unit,
) {
  @Composable
  operator fun LazyItemScope.invoke(i: Int) {
    // The cast throws if the element is not an Item.
    val item: Item = items[i] as Item
    TodoRow(ui, item, openEntry)
  }
}
