/*
 * Adapts an item-based key function to lookup by index over items.
 */
package app.pelnotix.ui

private class ItemKeyLookup(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
