/*
 * Draws a Monday-first month calendar in Compose: a header whose arrows pass the neighbouring
 * month to onMonth, a weekday row, then one row per week of tappable day cells. The grid holds no
 * state of its own; the caller owns the month, selection, counts and hints, and recomposes after
 * onMonth or onSelect. Day cells look up dots and hinted by LocalDate.toString, the ISO yyyy-mm-dd
 * form, so map keys must use it. month must be the first of its month, because both the leading
 * blanks and the run of days start from it.
 */
package app.pelnotix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.LocalDate

// Fills the month's own weeks; out-of-month days blank.
@Composable
fun MonthGrid(
    month: LocalDate,                    // first day of the month to display
    onMonth: (LocalDate) -> Unit,       // prev/next
    today: LocalDate,
    selected: LocalDate?,
    onSelect: (LocalDate) -> Unit,
    dots: Map<String, Int> = emptyMap(),   // ymd -> count
    hinted: Set<String> = emptySet(),      // faint schedule-hint context
    disablePast: Boolean = false,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // header: ‹  4 月  2026  ›
        Row(verticalAlignment = Alignment.CenterVertically) {
            // shiftMonth always returns day 1, so the date passed back keeps the grid's
            // first-of-month precondition.
            TextLink("  ‹  ", size = 22.sp) { onMonth(shiftMonth(month, -1)) }
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Bottom) {
                // Month ordinal is zero-based, so adding 1 shows 1 to 12.
                Num((month.month.ordinal + 1).toString(), 34.sp)
                TitleText(" 月  ${month.year}", 15.sp, Ink.soft,
                    Modifier.padding(bottom = 4.dp))
            }
            TextLink("  ›  ", size = 22.sp) { onMonth(shiftMonth(month, 1)) }
        }
        // weekday header
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Indexes 5 and 6 are Saturday and Sunday in this Monday-first order, and the day
            // cells below use the same i >= 5 test.
            listOf("一", "二", "三", "四", "五", "六", "日").forEachIndexed { i, d ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Body(d, 12.sp, if (i >= 5) Ink.redPen else Ink.soft)
                }
            }
        }
        Rule(false)
        // The weekday ordinal equals the number of leading blanks, so a month starting on
        // Wednesday gets 2.
        val offset = month.dayOfWeek.ordinal      // Monday = 0
        // The epoch-day gap to the next month's first day is the day count, so February 2024 gives
        // 29 and December wraps through shiftMonth.
        val days   = (shiftMonth(month, 1).toEpochDays() - month.toEpochDays()).toInt()
        // Exact row count: short months get minimal blank rows (no stretch).
        val cells = List(offset) { null } + (0 until days).map { LocalDate.fromEpochDays(month.toEpochDays() + it) }
        // The last chunk may be short, for example 2 blanks plus 31 days is 33 cells, or five rows
        // with only 5 in the last.
        cells.chunked(7).forEach { week ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                for (i in 0..6) {
                    // getOrNull turns the missing trailing slots of a short week into null so they
                    // render as blanks.
                    val d = week.getOrNull(i)
                    // Blank cells keep the same weight and aspect ratio so columns and row heights
                    // stay aligned.
                    if (d == null) { Box(Modifier.weight(1f).aspectRatio(1.15f)); continue }
                    val ymd    = d.toString()
                    val isPast = d < today
                    val off    = disablePast && isPast
                    val isSel  = d == selected
                    val cnt    = dots[ymd] ?: 0
                    // The order sets precedence: disabled beats past, past beats weekend red.
                    val tone   = when { off -> Ink.dot; isPast -> Ink.pencil; i >= 5 -> Ink.redPen; else -> Ink.ink }
                    Box(
                        Modifier.weight(1f).aspectRatio(1.15f)
                            .then(if (ymd in hinted) Modifier.highlighterBand() else Modifier)
                            .then(
                                when {
                                    // On the selected day the selection ring wins over the today
                                    // ring.
                                    isSel -> Modifier.inkCircle(Ink.ink)
                                    d == today -> Modifier.inkCircle(Ink.pencil, dashed = false)
                                    else -> Modifier
                                },
                            )
                            .clickable(enabled = !off, role = Role.Button) { onSelect(d) }
                            .semantics {
                                // Screen readers hear month, day and, only when there are events,
                                // their count.
                                contentDescription =
                                    "${d.month.ordinal + 1}月${d.day}日" +
                                        if (cnt > 0) "，$cnt 件事" else ""
                                this.selected = isSel
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                            Num(d.day.toString(), 20.sp, tone)
                            // fixed slot so digits align whether or not dots
                            Box(Modifier.height(7.dp), contentAlignment = Alignment.Center) {
                                // One event gives a 5dp dot and two or more give 7dp.
                                if (cnt > 0) Box(Modifier.size(if (cnt > 1) 7.dp else 5.dp).background(Ink.redPen, CircleShape))
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Keeps year and month and resets the day to 1.
 */
fun firstOfMonth(d: LocalDate) = LocalDate(d.year, d.month, 1)
fun shiftMonth(d: LocalDate, by: Int): LocalDate {
    // Packs year and zero-based month into one month count; for December 2026 plus one, 24324 / 12
    // = 2027 and 24324 % 12 + 1 = 1, giving January 2027 with the day reset to 1.
    val total = d.year * 12 + d.month.ordinal + by
    return LocalDate(total / 12, total % 12 + 1, 1)
}
