package app.pelnotix.ui

internal class ScheduleNestedKey(
  private val key: (Any?) -> Any,
  private val items: List<Any?>,
) : ((Int) -> Any) {
  /**
   * Key of the nested element at index, computed by key.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
