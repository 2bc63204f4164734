package app.pelnotix.ui

internal class ScheduleItemsKey6(
  private val key: (Any?) -> Object,
  private val `$items`: List<Any?>,
) : ((Int) -> Object) {
  /**
   * Looks up the key of the element at p1; a bad index throws.
   */
  override fun invoke(p1: Int): Object = key(`$items`[p1])
}
