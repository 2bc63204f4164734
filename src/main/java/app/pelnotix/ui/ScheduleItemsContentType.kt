package app.pelnotix.ui

internal class ScheduleItemsContentType(
  private val type: (Any?) -> Any?,
  private val items: List<Any?>,
) : ((Int) -> Any?) {
  /**
   * Content type of the element at index, taken from type.
   */
  override fun invoke(index: Int): Any? = type(items[index])
}
