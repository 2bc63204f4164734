package app.pelnotix.ui

internal class ScheduleItemsKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : ((Int) -> Any) {
  /**
   * Key of the element at index; an out-of-range index throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
