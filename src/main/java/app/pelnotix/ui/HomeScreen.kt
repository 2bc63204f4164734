/*
 * Renders the month home from TinyUi state. It collects the event list, inbox, waiting screenshots
 * and pick note, then picks which events fall in the window around today. It lays out a masthead,
 * hint lines, a lazy list of EventRow items under MonthDivider headers, and an inbox entry, with
 * EmptyState taking the list's place when there are no events. Tapping the masthead opens a
 * MonthSheet overlay; picking a day there closes it, may reveal past events, and scrolls the list
 * to that day. Every date check compares dateKey strings with < and >=, so the window depends on
 * those keys sorting in date order.
 */
package app.pelnotix.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.model.TinyEvent

import kotlinx.coroutines.launch

/** The month home: one line per upcoming event, scrunchy-paper journal. */
@Composable
fun HomeScreen(
    ui: TinyUi,
    openEvent: (String) -> Unit,
    openInbox: () -> Unit,
    openSettings: () -> Unit,
    openHowTo: () -> Unit,
    openLog: () -> Unit,
    openVoice: () -> Unit,
) {
    val all by ui.allEvents.collectAsState()
    // null while the live list is still loading; treat it as nothing to list.
    val events = all ?: emptyList()
    val inbox by ui.inbox.collectAsState()
    val waiting by ui.waiting.collectAsState()
    val pickNote by ui.pickNote.collectAsState()
    val today = ui.today()
    // todayKey is read again on each recomposition, and every past/upcoming split below compares
    // against it.
    val todayKey = dateKey(today)
    // null = not tapped yet: past events show on their own when nothing is
    // coming or one of them was added today. A tap on the toggle decides.
    var showPast by remember { mutableStateOf<Boolean?>(null) }
    // One-shot flag from the UI state: opens the month sheet once, then clears.
    var monthSheetOpen by remember {
        // Read and cleared inside remember, so this runs only on first composition; later
        // recompositions keep the sheet state and never reopen it from the flag.
        val pending = ui.debugMonth
        ui.debugMonth = false
        mutableStateOf(pending)
    }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    OnBack(monthSheetOpen) { monthSheetOpen = false }

    // Window: today on; past events only behind the toggle (or when shown on
    // their own, see showPast).
    val past = events.filter { dateKey(it.endAt) < todayKey }
    // Example with today 03-10, one event ending 03-08 and one on 03-12, neither created today:
    // past is not shown by default and the toggle reads 1. Once the toggle is tapped, showPast is
    // non-null and overrides this guess.
    val shownPast = showPast ?: (
        past.isNotEmpty() &&
            (events.all { dateKey(it.endAt) < todayKey } ||
                past.any { dateKey(it.createdAt) == todayKey })
        )
    // kept feeds the rows; with past hidden it holds only events ending today or later.
    val kept = if (shownPast) events
        else events.filter { dateKey(it.endAt) >= todayKey }
    // Counts every event created today, including past ones that may be hidden.
    val todayCount = events.count { dateKey(it.createdAt) == todayKey }

    // Outer box so the month sheet can sit over the whole screen.
    Box(Modifier.fillMaxSize()) {
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp),
    ) {
        // Masthead
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Only raises the flag; the sheet itself is drawn over everything at the end of the
            // outer Box.
            val openCal = { monthSheetOpen = true }
            Row(
                Modifier
                    .weight(1f)
                    .clickable(onClick = openCal, role = Role.Button)
                    .semantics { contentDescription = "打开月历" },
                verticalAlignment = Alignment.Bottom,
            ) {
                Num(dayOfMonth(today).toString(), 96.sp)
                Column(Modifier.padding(start = 12.dp, bottom = 14.dp)) {
                    TitleText("${monthName(today)} ▾", 22.sp)
                    Body("${weekday(today)} · ${ldt(today).year}", 13.sp, Ink.soft)
                }
            }
            Box(
                Modifier
                    .size(44.dp)
                    .padding(bottom = 10.dp)
                    .clickable(onClick = openSettings, role = Role.Button)
                    .semantics { contentDescription = "设置" },
                contentAlignment = Alignment.Center,
            ) { Text("≡", color = Ink.ink, fontSize = 26.sp) }
        }

        // Pick hints; once there is a headline, tap to dismiss.
        pickNote?.let { note ->
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(bottom = 10.dp)
                    .then(
                        if (note.headline != null) Modifier.clickable(
                            onClick = { ui.clearPickNote() },
                            role = Role.Button,
                        ) else Modifier,
                    ),
            ) {
                // The placeholder shows in red pen while no headline exists; once there is one, it
                // is ink unless note.added, which switches back to red pen.
                Hand(
                    note.headline ?: "正在看这张截图…",
                    22.sp,
                    color = if (note.headline != null && !note.added) Ink.ink else Ink.redPen,
                    tilt = -1.5f,
                )
                Body(note.detail, 14.sp, Ink.soft)
            }
        }

        // Order sets priority: an active pick note hides this line, and today's count wins over
        // the waiting count.
        val noteLine: String? = when {
            pickNote != null -> null
            todayCount > 0 -> "今天从截图里记下了 $todayCount 件事"
            waiting.isNotEmpty() -> "有 ${waiting.size} 张截图还在路上 →"
            else -> null
        }
        // Only the waiting-screenshots line opens the inbox; the clickable condition repeats the
        // branch that produced that text.
        noteLine?.let {
            Hand(it, 22.sp,
                modifier = Modifier
                    .padding(bottom = 10.dp)
                    .then(if (todayCount == 0 && waiting.isNotEmpty()) Modifier.clickable(
                        onClick = openInbox, role = Role.Button,
                    ) else Modifier),
                tilt = -1.5f,
            )
        }

        Rule()

        // Loading keeps a weighted spacer so the inbox entry below does not jump when the list
        // arrives.
        if (all == null) {
            // Still loading the live list — keep the layout, say nothing yet.
            Spacer(Modifier.weight(1f))
        } else if (kept.isEmpty() && past.isEmpty()) {
            // kept and past both empty means events is empty, whether or not past is shown.
            EmptyState(ui, Modifier.weight(1f), openHowTo, openLog)
        } else {
            LazyColumn(Modifier.weight(1f), state = listState) {
                // When any past event exists, this toggle is the list's first item, which is why
                // the sheet's scroll adds 1 to its index.
                if (past.isNotEmpty()) item(key = "past-toggle") {
                    TextLink(
                        if (shownPast) "收起以前的 ${past.size} 件"
                        else "往前翻 · 以前的 ${past.size} 件",
                        color = Ink.soft, size = 13.sp,
                        onClick = { showPast = !shownPast },
                    )
                }
                // Months are keyed by year and month ("2026-03"). With past events at the head, an
                // empty key forces a divider above the first row. Otherwise rows in today's month of
                // this year get none, since the masthead already names that month. For
                // example, if today is in March and the rows fall on Mar 20, Mar 28 and Apr 2,
                // only the Apr 2 row gets a divider.
                val from = if (shownPast && past.isNotEmpty()) ""
                    else dateKey(today).take(7)
                // lastMonth changes as rows are mapped, so a header appears each time a row's
                // year-month differs from the row before it; only consecutive rows are grouped.
                var lastMonth = from
                val indexed = kept.mapIndexed { idx, e ->
                    val m = dateKey(e.startAt).take(7)
                    val header = if (m != lastMonth) monthName(e.startAt) else null
                    lastMonth = m
                    Triple(idx, e, header)
                }
                // Keys are event ids, so ids must be unique: LazyColumn throws on duplicate keys.
                // The divider sits inside the same item as its row, so item positions match
                // indices in kept.
                items(indexed, key = { it.second.id }) { (_, event, monthHeader) ->
                    if (monthHeader != null) {
                        MonthDivider(monthHeader)
                    }
                    // Faded rows only appear when past events are shown, since kept drops them
                    // otherwise.
                    EventRow(ui, event, faded = dateKey(event.endAt) < todayKey) {
                        openEvent(event.id)
                    }
                }
                // Nothing from today on.
                if (events.none { dateKey(it.endAt) >= todayKey }) item(key = "nothing-ahead") {
                    // Checks the full event list rather than kept, so the note also appears when
                    // only past events exist and they are expanded.
                    Box(Modifier.fillMaxWidth().padding(vertical = 18.dp), contentAlignment = Alignment.Center) {
                        Hand("往后翻\n没有约定呀", 24.sp, color = Ink.soft, tilt = 3f)
                    }
                }
            }
        }

        // Inbox entry
        if (inbox.isNotEmpty()) {
            // A non-empty inbox gets a full-width row with its count; otherwise only a small link
            // is left.
            Rule(false)
            Row(
                Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = 52.dp)
                    .clickable(onClick = openInbox, role = Role.Button),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Hand("收纳袋里有 ${inbox.size} 件事等你决定", 21.sp, color = Ink.pencil,
                    modifier = Modifier.weight(1f))
                Text("›", color = Ink.ink, fontSize = 22.sp)
            }
        } else {
            TextLink("收纳袋", color = Ink.soft, size = 13.sp, onClick = openInbox)
        }
    }
    if (monthSheetOpen) MonthSheet(
        events,
        today,
        { day ->
            monthSheetOpen = false
            // `day` is a date key and is compared as a string, like every other key here.
            val toPast = day < todayKey
            // Setting showPast reveals past events on the next recomposition, but shownPast and
            // kept in this lambda still hold the values from before the change.
            if (toPast) showPast = true
            scope.launch {
                // Once the sheet closes, the list shows past events too if a past day was picked.
                val shown = if (toPast || shownPast) events
                    else events.filter { dateKey(it.endAt) >= todayKey }
                // Example: picking 03-20 with shown rows starting 03-12, 03-20 and 04-02 gives
                // index 1. If past events exist, the toggle item makes it 2. With no event on or
                // after the day, index is -1 and nothing scrolls.
                val index = shown.indexOfFirst { dateKey(it.startAt) >= day }
                if (index >= 0) listState.animateScrollToItem(index + if (past.isNotEmpty()) 1 else 0)
            }
        },
        { monthSheetOpen = false },
    )
    } // outer Box
}

/**
 * A month heading whose rule stretches to fill the rest of the row's width.
 */
@Composable
internal fun MonthDivider(name: String) {
    Row(
        Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TitleText(name, 18.sp)
        Spacer(Modifier.width(10.dp))
        Rule(false, Modifier.weight(1f))
    }
}

/**
 * Lays out a day column, the details, and the source screenshot as a sticker if one is still
 * recorded. The sticker's tilt follows the parity of the event id's hash, so each event keeps the
 * same slant across recompositions.
 */
@Composable
internal fun EventRow(ui: TinyUi, event: TinyEvent, faded: Boolean = false, onClick: () -> Unit) {
    // The source screenshot, if there still is a record of it.
    val shot = ui.screenshot(event.screenshotId)
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(if (faded) 0.50f else 1f)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.width(40.dp)) {
            Num(dayOfMonth(event.startAt).toString(), 30.sp)
            Body(weekday(event.startAt), 12.sp, Ink.soft)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Num(timeRange(event.startAt, event.endAt, event.allDay), 21.sp)
                if (faded) Body("已过去", 11.sp, Ink.soft)
            }
            Body(event.title, 16.sp, bold = true)
            val people = event.people.takeIf { it.isNotEmpty() }
            // An empty people list becomes null, so it adds no stray separator. For example,
            // location "Hall" with people [a, b] gives "Hall · a、b", and both missing gives "",
            // which skips the line.
            val meta = listOfNotNull(event.location, people?.joinToString("、")).joinToString(" · ")
            if (meta.isNotEmpty()) Body(meta, 13.sp, Ink.soft)
            // Rescheduled: the old time in small print, the new one handwritten.
            event.snapshot?.let { snap ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // On the same day, the struck-out old value is a clock time and the new one
                    // names the time; across days, the old value is month/day and the new one
                    // names the weekday.
                    val sameDay = dateKey(snap.startAt) == dateKey(event.startAt)
                    val old = if (sameDay) hm(snap.startAt)
                        else "${monthNumber(snap.startAt)}/${dayOfMonth(snap.startAt)}"
                    Body(old, 13.sp, Ink.soft, struck = true)
                    Hand(
                        if (sameDay) "改到 ${hm(event.startAt)} 了"
                        else "改到${weekday(event.startAt)}了",
                        18.sp,
                    )
                }
            }
        }
        // The screenshot it came from, as a sticker.
        shot?.thumbnailPath?.let { path ->
            Sticker(path, width = 58.dp, height = 92.dp, tilt = if (event.id.hashCode() % 2 == 0) 3f else -3f)
        }
    }
}

/**
 * Shown when there are no events at all; it fills the list's weighted slot and picks one of three
 * help messages from photo access and screenshot history.
 */
@Composable
private fun EmptyState(
    ui: TinyUi,
    modifier: Modifier,
    openHowTo: () -> Unit,
    openLog: () -> Unit,
) {
    // Scrolls as a whole.
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(top = 28.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Collects its own flows because it is composed separately from HomeScreen's list.
        val recent by ui.recentScreenshots.collectAsState()
        val waitingList by ui.waiting.collectAsState()
        Hand("还是空的。", 28.sp, color = Ink.ink, tilt = -1f)
        Hand("这里不用自己写，给它一张截图就行。", 22.sp, color = Ink.bluePen)
        Body("约饭的聊天、会议通知、机票行程单都可以。看到的时间和地点，会自己写到这里，也写进你的日历。", 14.sp, Ink.soft)
        InkButton("选一张截图试试", modifier = Modifier.padding(top = 6.dp)) { ui.pickScreenshot() }
        Body(
            if (isAndroid) "或者：截图后点“分享” → PelnoTix"
            else "或者：截图后点左下角的缩略图 → 分享 → PelnoTix",
            13.sp, Ink.soft,
        )
        Rule(false, Modifier.padding(top = 6.dp))
        // Any photo access value other than "full" shows the permission hint, even if screenshots
        // were already processed.
        if (ui.host.photoAccess() != "full") {
            // Without full photo access new screenshots are not picked up on their own.
            Body("没有“所有照片”权限，新截的图不会自动出现在这里，只能自己选或分享过来。", 13.sp, Ink.soft)
            TextLink("去系统设置里打开", size = 13.sp) { ui.host.openSystemSettings() }
        } else if (recent.isNotEmpty() && waitingList.isEmpty()) {
            // Screenshots were looked at but nothing came of them — link to the log.
            Body("已经看过 ${recent.size} 张截图，里面没找到带时间的约定。", 13.sp, Ink.soft)
            // Reached only with full access, some recent screenshots and none still waiting, so
            // every screenshot was processed without producing an event.
            TextLink("看看每张是怎么处理的", size = 13.sp, onClick = openLog)
        } else if (recent.isEmpty()) {
            // With full access and no recent screenshots, this explains that new ones will be read
            // when the app opens; if some are still waiting, no line shows.
            Body("以后新截的图，打开 PelnoTix 时会自动看一遍。", 13.sp, Ink.soft)
        }
        TextLink("怎么用 PelnoTix ›", size = 14.sp, onClick = openHowTo)
    }
}
