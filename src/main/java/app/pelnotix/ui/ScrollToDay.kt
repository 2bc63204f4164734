/*
 * Animates the list to the index that indexForDay finds for a day, shifted by one when past events
 * exist.
 */
package app.pelnotix.ui

import androidx.compose.foundation.lazy.LazyListState

import app.pelnotix.core.model.TinyEvent

private suspend fun scrollToDay(
    needsPast: Boolean,
    showPast: Boolean,
    all: List<TinyEvent>,
    past: List<TinyEvent>,
    listState: LazyListState,
    day: String,
    today: String,
) {
    // Either flag keeps ended events, and otherwise events ending before today are dropped.
    val upcoming = when {
        needsPast || showPast -> all
        else -> all.filter { event -> dateKey(event.endAt) >= today }
    }
    listState.animateScrollToItem(indexForDay(upcoming, day) + if (past.isNotEmpty()) 1 else 0)
}
