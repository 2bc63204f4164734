package app.pelnotix.ui

/**
 * Supplies no content type, returning null for any element.
 */
internal object ScheduleItemsNoContentType : ((Any?) -> Object?) {
  override fun invoke(p1: Any?): Nothing? = null
}
