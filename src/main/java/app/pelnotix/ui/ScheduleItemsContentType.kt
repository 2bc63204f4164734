package app.pelnotix.ui

internal class ScheduleItemsContentType(
  private val type: (Any?) -> Any?,
  private val `$items`: List<Any?>,
) : ((Int) -> Any?) {
  /**
   * Content type of the element at index p1, taken from type.
   */
  override fun invoke(p1: Int): Any? = type(`$items`[p1])
}
