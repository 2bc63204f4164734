package app.pelnotix.ui

internal class ScheduleNestedContentType(
  private val type: (Any?) -> Any?,
  private val items: List<Any?>,
) : ((Int) -> Any?) {
  /**
   * Content type of the nested element at index, computed by type.
   */
  override fun invoke(index: Int): Any? = type(items[index])
}
