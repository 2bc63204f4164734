/*
 * Key function yielding null for any nested item it receives.
 */
package app.pelnotix.ui

internal object ScheduleNestedNoKey : ((Any?) -> Any?) {
  override fun invoke(item: Any?): Nothing? = null
}
