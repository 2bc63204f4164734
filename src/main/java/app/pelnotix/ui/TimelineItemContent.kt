/*
 * Renders one timeline row. It draws an optional day separator, then the entry card, which opens
 * the entry when tapped.
 */
package app.pelnotix.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.pelnotix.core.model.Entry

@Composable
internal fun TimelineItemContent(
    scope: LazyItemScope,
    index: Int,
    items: List<Pair<Entry, String?>>,
    today: String?,
    ui: TinyUi,
    openEntry: (String) -> Unit,
) {
    // A non-null second value means a separator goes above this entry.
    val (e, sep) = items[index]
    if (sep != null) {
        // A separator equal to today reads "today"; any other uses the weekday of the capture
        // time.
        DaySeparator(e.capturedAt, if (sep == today) "今天" else weekday(e.capturedAt))
    }
    // 点卡片打开条目；openEntry 或条目变了才重建回调。
    val onClick = remember(openEntry, e) { { openEntry(e.id) } }
    EntryRow(ui, e, onClick)
}
