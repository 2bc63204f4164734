/*
 * Returns null for any item and ignores the item itself.
 */
package app.pelnotix.ui

private object NullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
