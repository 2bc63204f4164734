package app.pelnotix.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.model.Entry
import app.pelnotix.core.model.EntryKind
import app.pelnotix.core.model.EntryStatus

/** 时间线：记下的条目，新的在上，按天分组。 */
@Composable
internal fun TimelineScreen(ui: TinyUi, openEntry: (String) -> Unit) {
    val entries by ui.entries.collectAsState()
    val today = ui.today()
    // Each entry is paired with its day key when it is the first of that day, else null.
    val rows = remember(entries) {
        var last: String? = null
        entries.sortedByDescending { it.capturedAt }.map { e ->
            val k = dateKey(e.capturedAt)
            (e to k.takeIf { it != last }).also { last = k }
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 22.dp)) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Bottom) {
            Num(dayOfMonth(today).toString(), 84.sp)
            Column(Modifier.padding(start = 12.dp, bottom = 12.dp)) {
                TitleText(monthName(today), 22.sp)
                Body("${weekday(today)} · 记下的", 13.sp, Ink.soft)
            }
        }
        Rule()
        if (rows.isEmpty()) {
            Hand("还没记东西", 26.sp, Ink.pencil, Modifier.padding(top = 40.dp, bottom = 8.dp))
            Body("在下面打一行字，或者点 ◉ 说一段、点 ▣ 选一张截图。", 14.sp, Ink.soft)
        }
        LazyColumn(Modifier.weight(1f)) {
            items(rows.size, key = { rows[it].first.id }) {
                TimelineItemContent(this, it, rows, dateKey(today), ui, openEntry)
            }
        }
    }
}

/** 一天的分隔：月/日，标签，一条细线。 */
@Composable
internal fun DaySeparator(at: Long, label: String) {
    Row(Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Num("${monthNumber(at)}/${dayOfMonth(at)}", 20.sp)
        Body(label, 13.sp, Ink.soft, modifier = Modifier.padding(horizontal = 10.dp))
        Rule(false, Modifier.weight(1f))
    }
}

/** 时间线上的一条：时间，标题或原文，秘书处理到哪了。 */
@Composable
internal fun EntryRow(ui: TinyUi, entry: Entry, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top,
    ) {
        Num(hm(entry.capturedAt), 16.sp, Ink.soft, Modifier.width(44.dp).padding(top = 3.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Body(entry.title.ifEmpty { entry.rawText.ifEmpty { kindLabel(entry.kind) } }, 15.sp)
            Body(listOfNotNull(statusLabel(entry.status), entry.say).joinToString(" · "), 12.sp, Ink.soft)
        }
        // A shot's entry id is its screenshot id.
        if (entry.kind == EntryKind.IMAGE) ui.screenshot(entry.id)?.thumbnailPath?.let {
            Sticker(it, 40.dp, 64.dp, 3f)
        }
    }
    DottedRule()
}

internal fun kindLabel(kind: EntryKind): String = when (kind) {
    EntryKind.IMAGE -> "一张截图"
    EntryKind.AUDIO -> "一段录音"
    EntryKind.LINK -> "一个链接"
    EntryKind.TEXT -> "一段文字"
}

internal fun statusLabel(status: EntryStatus): String = when (status) {
    EntryStatus.PENDING -> "等着整理"
    EntryStatus.PROCESSING -> "正在整理…"
    EntryStatus.DONE -> "整理好了"
    EntryStatus.SKIPPED -> "没看出要记的"
    EntryStatus.FAILED -> "没整理成"
}
