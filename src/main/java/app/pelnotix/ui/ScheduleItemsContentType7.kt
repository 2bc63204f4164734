package app.pelnotix.ui

internal class ScheduleItemsContentType7(
  private val type: (Any?) -> Any?,
  private val `$items`: List<Any?>,
) : ((Int) -> Any?) {
  /**
   * Delegates to type for the element at p1; a bad index throws.
   */
  override fun invoke(p1: Int): Any? = type(`$items`[p1])
}
