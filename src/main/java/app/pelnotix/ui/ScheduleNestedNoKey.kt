package app.pelnotix.ui

/**
 * Returns null for any nested element, including a null one.
 */
internal object ScheduleNestedNoKey : ((Any?) -> Object?) {
  override fun invoke(p1: Any?): Nothing? = null
}
