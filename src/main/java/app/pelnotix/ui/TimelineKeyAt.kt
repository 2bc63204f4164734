/*
 * Adapts a key function over timeline pairs into a lookup by list index.
 */
package app.pelnotix.ui

import app.pelnotix.core.model.Entry

/**
 * `key` 位置参数的实现：按下标取出条目，再交给 key 函数。
 */
internal class TimelineKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Pair<Entry, String?>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
