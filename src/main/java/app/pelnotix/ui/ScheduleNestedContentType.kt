package app.pelnotix.ui

internal class ScheduleNestedContentType(
  private val type: (Any?) -> Any?,
  private val `$items`: List<Any?>,
) : ((Int) -> Any?) {
  /**
   * Content type of the nested element at p1, computed by type.
   */
  override fun invoke(p1: Int): Any? = type(`$items`[p1])
}
