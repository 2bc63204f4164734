/*
 * Key function that yields null for any item, giving no key.
 */
package app.pelnotix.ui

internal object ScheduleItemsNoKey : ((Any?) -> Any?) {
  override fun invoke(item: Any?): Nothing? = null
}
