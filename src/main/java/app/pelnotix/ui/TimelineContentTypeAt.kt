/*
 * Adapts a contentType function over timeline pairs into a lookup by list index.
 */
package app.pelnotix.ui

import app.pelnotix.core.model.Entry

/**
 * `contentType` 位置参数的实现：按下标取出条目，再交给 contentType 函数。
 */
internal class TimelineContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Pair<Entry, String?>>,
) : (Int) -> Any? {
    /**
     * Passes the whole (entry, separator) pair, not just the entry.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
