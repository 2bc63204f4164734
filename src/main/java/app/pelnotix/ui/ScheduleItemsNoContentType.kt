/*
 * Content-type function that yields null for any item it receives.
 */
package app.pelnotix.ui

internal object ScheduleItemsNoContentType : ((Any?) -> Any?) {
  override fun invoke(item: Any?): Nothing? = null
}
