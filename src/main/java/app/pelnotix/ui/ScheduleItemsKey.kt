package app.pelnotix.ui

internal class ScheduleItemsKey(
  private val key: (Any?) -> Object,
  private val `$items`: List<Any?>,
) : ((Int) -> Object) {
  /**
   * Key of the element at index p1; an out-of-range index throws.
   */
  override fun invoke(p1: Int): Object = key(`$items`[p1])
}
