package app.pelnotix.ui

internal class ScheduleNestedKey(
  private val key: (Any?) -> Object,
  private val `$items`: List<Any?>,
) : ((Int) -> Object) {
  /**
   * Key of the nested element at p1, computed by key.
   */
  override fun invoke(p1: Int): Object = key(`$items`[p1])
}
