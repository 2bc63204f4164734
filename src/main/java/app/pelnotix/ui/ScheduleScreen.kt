package app.pelnotix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.Assistant
import app.pelnotix.core.model.Item
import app.pelnotix.core.model.ItemKind
import app.pelnotix.core.model.TinyEvent

/** 日程：今天和以后的事件与待办 */
@Composable
fun ScheduleScreen(ui: TinyUi, openEvent: (String) -> Unit, openEntry: (String) -> Unit, openSettings: () -> Unit) {
    val events by ui.allEvents.collectAsState()
    val items by ui.openItems.collectAsState()
    val today = ui.today()
    val todayKey = dateKey(today)
    // The initial value reads ui.debugMonth and clears it in the same step, so the month sheet
    // opens at most once from that flag and not again on later screen entries.
    var monthOpen by remember { mutableStateOf(ui.debugMonth.also { ui.debugMonth = false }) }
    var showClosed by remember { mutableStateOf(false) }
    OnBack(monthOpen) { monthOpen = false }

    val allEvents = events ?: emptyList()
    // Upcoming events are chosen by their end day, so an event that has not yet ended still shows.
    // It is grouped under its start day, though, which can come before todayKey.
    val upcomingEvents = allEvents.filter { dateKey(it.endAt) >= todayKey }
    val questions = items.filter { it.needsDecision }
    val todos = items.filter { it.kind == ItemKind.TODO && !it.needsDecision }
    // 有截止日的待办插进日程里；无截止或已过期的紧跟在「要定」之后
    val scheduled = (upcomingEvents.map<TinyEvent, ScheduleLine>(ScheduleLine::Ev) +
            todos.filter { it.dueAt != null && dateKey(it.dueAt!!) >= todayKey }.map(ScheduleLine::Todo)
            ).sortedBy { it.at }
    val undated = todos.filter { it.dueAt == null || dateKey(it.dueAt!!) < todayKey }
    val byDay = scheduled.groupBy { dateKey(it.at!!) }.entries.sortedBy { it.key }
    // Closed items are loaded from the store only while showClosed is true. The result is
    // recomputed when the open items change, so completing or reopening refreshes the list.
    val closed = remember(items, showClosed) { if (showClosed) ui.store.closedItems(30) else emptyList() }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(horizontal = 22.dp)) {
            // 顶栏：日期块点开月历，右侧是设置入口
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Bottom) {
                Row(Modifier.weight(1f).clickable(role = Role.Button) { monthOpen = true }
                        .semantics { contentDescription = "打开月历" }, verticalAlignment = Alignment.Bottom) {
                    Num(dayOfMonth(today).toString(), 84.sp)
                    Column(Modifier.padding(start = 12.dp, bottom = 12.dp)) {
                        TitleText(monthName(today) + " ▾", 22.sp)
                        Body(weekday(today) + " · 秘书排的", 13.sp, Ink.soft)
                    }
                }
                Box(Modifier.size(44.dp).padding(bottom = 10.dp)
                        .clickable(role = Role.Button, onClick = openSettings)
                        .semantics { contentDescription = "设置" }, contentAlignment = Alignment.Center) {
                    Text("≡", color = Ink.ink, fontSize = 26.sp)
                }
            }
            Rule()

            // A null event list means the events have not arrived yet. A weighted spacer fills the
            // space instead of the empty-state text, so "nothing to do" does not flash.
            if (events == null) {
                Spacer(Modifier.weight(1f))
            } else if (questions.isEmpty() && scheduled.isEmpty() && undated.isEmpty()) {
                // 干净得像一张白纸
                Hand("眼下没有要办的", 26.sp, Ink.pencil, Modifier.padding(top = 40.dp, bottom = 8.dp))
                Body("秘书从时间线里整理出的日程和待办会排在这里。记点什么，或者截一张图试试。", 14.sp, Ink.soft)
                // The toggle link hides once closed items are shown and none exist, leaving no
                // dead link.
                if (closed.isNotEmpty() || !showClosed)
                    TextLink("看划掉的 ›", Ink.soft, 13.sp) { showClosed = !showClosed }
                if (showClosed) closed.forEach { ClosedRow(ui, it) }
            } else {
                LazyColumn(Modifier.weight(1f)) {
                    // 最上：要找你定一下的事儿
                    items(questions.size, key = { "q" + questions[it].id }) {
                        QuestionCard(ui, questions[it], openEntry)
                    }
                    if (undated.isNotEmpty()) {
                        item(key = "undated-sep") { DaySeparator(today, "今天 · 没定时间的") }
                        items(undated.size, key = { "u" + undated[it].id }) { TodoRow(ui, undated[it], openEntry) }
                    }
                    byDay.forEach { (key, dayItems) ->
                        val first = dayItems.first().at!!
                        item(key = "d$key") {
                            // A section is labelled "today" or "tomorrow" when its key matches
                            // todayKey or the key one Assistant.DAY after today. Any other day
                            // shows only its weekday.
                            DaySeparator(first, when (key) {
                                todayKey -> "今天 " + weekday(first)
                                dateKey(today + Assistant.DAY) -> "明天 " + weekday(first)
                                else -> weekday(first)
                            })
                        }
                        items(dayItems.size, key = { when (val l = dayItems[it]) { is ScheduleLine.Ev -> "e" + l.e.id; is ScheduleLine.Todo -> "t" + l.i.id } }) { idx ->
                            when (val line = dayItems[idx]) {
                                is ScheduleLine.Ev -> EventLine(line.e, false) { openEvent(line.e.id) }
                                is ScheduleLine.Todo -> TodoRow(ui, line.i, openEntry)
                            }
                        }
                    }
                    item(key = "closed") {
                        TextLink(if (showClosed) "收起划掉的" else "看划掉的 ›", Ink.soft, 13.sp,
                            Modifier.padding(top = 8.dp)) { showClosed = !showClosed }
                        if (showClosed) closed.forEach { ClosedRow(ui, it) }
                        Spacer(Modifier.height(12.dp))
                    }
                }
            }
        }
        // 月历盖在日程上，返回键或选中一天都收起
        if (monthOpen) MonthSheet(allEvents, today, onClose = { monthOpen = false }, onDay = { monthOpen = false })
    }
}

/** 日程里的一行：事件或有截止日的待办，按 at 排序分组 */
private sealed class ScheduleLine { abstract val at: Long?
    class Ev(val e: TinyEvent) : ScheduleLine() { override val at = e.startAt }
    class Todo(val i: Item) : ScheduleLine() { override val at = i.dueAt }
}

/** 要你定一下的事儿：红字标题，一句问题，几个选项，点选项交给 ui.decide */
@Composable
internal fun QuestionCard(ui: TinyUi, item: Item, openEntry: (String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 10.dp)
        .background(Ink.redPen.copy(alpha = 0.06f)).border(1.dp, Ink.redPen.copy(alpha = 0.25f))
        .padding(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 10.dp)
        .clickable(role = Role.Button) { openEntry(item.entryId) }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Hand("要你定一下", 18.sp, Ink.redPen)
        // 问题和条目原文不同时把原文拼在前面，相同则只显示一次
        val decision = item.decision
        // Example: with text "Dentist" and question "When?", the card shows "Dentist，When?". If
        // the question equals the text, it shows once. With no decision, the plain text is shown.
        val q = decision?.question?.let { if (it != item.text) "${item.text}，$it" else it } ?: item.text
        Body(q, 15.sp)
        // 带上那个点，让人知道这一问是哪件事
        val meta = buildList {
            item.dueAt?.let { add("${monthNumber(it)}/${dayOfMonth(it)} ${hm(it)}") }
            if (item.detail.isNotEmpty() && item.detail != item.text) add(item.detail)
        }
        if (meta.isNotEmpty()) Body(meta.joinToString(" · "), 12.sp, Ink.soft)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // An empty or missing options list falls back to two default labels. Each label is
            // passed to ui.decide as the chosen answer.
            val opts = decision?.options?.takeIf { it.isNotEmpty() }?.map { it.label }
                ?: listOf("定个时间", "先放着")
            opts.forEach { label ->
                TextLink(label, if (label.contains("放")) Ink.pencil else Ink.ink, 13.sp) { ui.decide(item, label) }
            }
        }
    }
}

@Composable
internal fun EventLine(e: TinyEvent, unused: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Num(if (e.allDay) "全天" else hm(e.startAt), 19.sp, Ink.ink, Modifier.width(52.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Body(e.title, 16.sp)
            val meta = listOfNotNull(e.location, e.people.takeIf { it.isNotEmpty() }?.joinToString("、"),
                e.history.lastOrNull()?.text?.takeIf { it.startsWith("你") })
            if (meta.isNotEmpty()) Body(meta.joinToString(" · "), 12.sp, Ink.soft)
        }
    }
    DottedRule()
}

@Composable
internal fun TodoRow(ui: TinyUi, item: Item, openEntry: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(role = Role.Button) { openEntry(item.entryId) }.padding(vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.width(52.dp).padding(top = 4.dp)) {
            // This inner clickable consumes the tap, so tapping the box completes the item instead
            // of opening its entry.
            Box(Modifier.size(14.dp).border(1.5.dp, Ink.ink)
                .clickable(role = Role.Checkbox) { ui.completeItem(item.id) }
                .semantics { contentDescription = "划掉" })
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Body(item.text, 16.sp)
            // 详情和原文相同时不重复显示
            val m = mutableListOf(item.dueAt?.let { hm(it) } ?: "没说什么时候")
            if (item.detail.isNotEmpty() && item.detail != item.text) m.add(item.detail)
            Body(m.joinToString(" · "), 12.sp, Ink.soft)
        }
    }
    DottedRule()
}

@Composable
private fun ClosedRow(ui: TinyUi, item: Item) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(52.dp)) {
            // The box is filled only when doneAt is set. An item without doneAt counts as set
            // aside, and either kind is reopened by tapping the box.
            Box(Modifier.size(14.dp).border(1.5.dp, Ink.pencil).background(if (item.doneAt != null) Ink.pencil else Color.Transparent)
                .clickable(role = Role.Checkbox) { ui.reopenItem(item.id) })
        }
        Body(item.text, 15.sp, Ink.pencil, struck = item.doneAt != null, modifier = Modifier.weight(1f))
        Body(if (item.doneAt != null) "划掉了" else "放下了", 12.sp, Ink.pencil)
    }
}
