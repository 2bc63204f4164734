/*
 * Adapts an item-based content-type function to lookup by index over items.
 */
package app.pelnotix.ui

private class ItemContentTypeLookup(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
