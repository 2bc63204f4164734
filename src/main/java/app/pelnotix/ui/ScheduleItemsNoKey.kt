package app.pelnotix.ui

/**
 * Yields null for every element, whatever it is, including null.
 */
internal object ScheduleItemsNoKey : ((Any?) -> Object?) {
  override fun invoke(p1: Any?): Nothing? = null
}
