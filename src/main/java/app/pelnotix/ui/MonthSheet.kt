/*
 * Shows a month calendar that drops from the top over a dimmed backdrop, marks days with events,
 * and passes a tapped day out as text. indexForDay can turn that day text into a position in a
 * list of events sorted by time.
 */
package app.pelnotix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.merge.TimeParse
import app.pelnotix.core.model.TinyEvent

/** 时间轴顶部的月历抽屉：逐月看天，红点是事件，点一天=翻到那天。 */
@Composable
fun MonthSheet(
    events: List<TinyEvent>,
    now: Long,
    onDay: (String) -> Unit,
    onClose: () -> Unit,
) {
    val today = ldt(now).date
    // The visible month lives in remembered state and starts at the first of today's month.
    // MonthGrid's callback replaces it when the user pages.
    var month by remember { mutableStateOf(firstOfMonth(today)) }
    // Keyed on events, so the counts are rebuilt only when a different list arrives. The map goes
    // from day key to count; three events on one day give 3.
    val marks = remember(events) { events.groupingBy { dateKey(it.startAt) }.eachCount() }

    // The scrim fills the screen, and any tap on it closes the sheet. With indication set to null,
    // taps show no ripple.
    Box(
        Modifier.fillMaxSize().background(Ink.ink.copy(alpha = 0.35f))
            .clickable(remember { MutableInteractionSource() }, indication = null, onClick = onClose),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier.fillMaxWidth()
                .background(Ink.paper, RoundedCornerShape(bottomStart = 18.dp, bottomEnd = 18.dp))
                .clickable(remember { MutableInteractionSource() }, indication = null) {} // 点抽屉不关闭
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top))
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            MonthGrid(
                month,
                { month = it },
                today,
                null,
                { onDay(it.toString()) },
                marks,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Body("红点是记下的事，点一天就翻过去", 12.sp, Ink.soft, modifier = Modifier.weight(1f))
                TextLink("回到今天", size = 13.sp, onClick = { onDay(today.toString()) })
            }
        }
    }
}

/** 时间升序列表里的索引：第一条 >= 所选日期的位置；当天若有事件直接跳到当天那条。 */
fun indexForDay(events: List<TinyEvent>, day: String): Int {
    // Dates are compared as text, so the day strings must sort in calendar order. With events on
    // day 1 and day 3, asking for day 2 gives index 1.
    val i = events.indexOfFirst { TimeParse.localDate(it.startAt, it.timezone).compareTo(day) >= 0 }
    // No event on or after the day gives the last index. An empty list gives -1, which is raised
    // to 0.
    return if (i >= 0) i else events.lastIndex.coerceAtLeast(0)
}
