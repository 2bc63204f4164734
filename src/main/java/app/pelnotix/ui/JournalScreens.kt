/*
 * Jetpack Compose screens for a daily journal: today's page, a month-grouped list of saved days,
 * and a page for one past day. Today's page and the past-day page draw a date header and then hand
 * the day key to JournalEditor. The editor reads the journal and the day's entries through TinyUi,
 * asks for an assistant draft when nothing exists yet, lets the user edit the body or append
 * lines, choose a mood and save. The list and day screens slice day keys by position and parse
 * them as ISO dates, so they expect the "yyyy-MM-dd" layout.
 */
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
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.model.Journal

import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * Each pair is a stored mood key and its displayed label; the editor stores only the key, and the
 * list maps it back to the label.
 */
private val MOODS = listOf("good" to "不错", "ok" to "一般", "tired" to "累", "bad" to "糟")

/** 日记页 —— 今天的日记。 */
@Composable
fun JournalScreen(ui: TinyUi, openList: () -> Unit, openEntry: (String) -> Unit) {
    // Both values are recomputed on every recomposition; the key from dateKey is what the editor
    // matches against journals and entry capture times.
    val today = ui.today()
    val day = dateKey(today)
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp).verticalScroll(rememberScrollState())
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.Bottom) {
            Num(dayOfMonth(today).toString(), 84.sp)
            Column(Modifier.padding(start = 12.dp, bottom = 12.dp).weight(1f)) {
                TitleText(monthName(today), 22.sp)
                Body("${weekday(today)} · 今天的日记", 13.sp, Ink.soft)
            }
            TextLink("往日 ›", modifier = Modifier.padding(bottom = 8.dp), size = 14.sp, onClick = openList)
        }
        Rule(modifier = Modifier.padding(top = 6.dp))
        // The editor's state is remembered per day key, so it is shared logic with the past-day
        // page.
        JournalEditor(ui, day, openEntry)
    }
}

/** 一天的日记编辑器 —— 今天页和某一天的页面都用它。
 *  上面是秘书写的初稿，可以换一种写法，也可以直接改；下面是用户补的几句和心情；
 *  最后列出这天的原始条目作为来源。 */
@Composable
fun JournalEditor(ui: TinyUi, day: String, openEntry: (String) -> Unit) {
    // Any change to the entry flow re-filters dayEntries and can re-trigger the draft effect
    // below.
    val entries by ui.entries.collectAsState()
    // All remember(day) state resets when the day key changes, so unsaved text, mood and edit mode
    // are dropped on switching days.
    var journal by remember(day) { mutableStateOf(ui.journal(day)) }
    // In edit mode this holds the whole body; otherwise it holds only the user's additions, and a
    // value equal to shown counts as no addition.
    var text by remember(day) { mutableStateOf(journal?.text ?: "") }
    var mood by remember(day) { mutableStateOf(journal?.mood) }
    var redrafting by remember(day) { mutableStateOf(false) }
    var editingDraft by remember(day) { mutableStateOf(false) }
    var justSaved by remember(day) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val dayEntries = remember(entries, day) { entries.filter { dateKey(it.capturedAt) == day } }

    // 让秘书重写一版初稿；拿不到新稿就保留原来的。
    fun redraft(exclude: String? = null) {
        // Both the effect and the button come through here, and this flag keeps only one draft
        // request running at a time.
        if (redrafting) return
        redrafting = true
        scope.launch {
            // A null result keeps the current journal; the button passes the current draft as
            // exclude, while the effect passes null.
            journal = ui.journalDraft(day, exclude) ?: journal
            redrafting = false
        }
    }

    val draft = journal?.draft ?: ""
    // 还没有初稿、也没存过时，让秘书先写一版。
    LaunchedEffect(day, dayEntries.size) {
        if (draft.isEmpty() && journal?.savedAt == null && !redrafting) redraft()
    }
    // Saved text wins over the draft; a blank saved text falls back to the draft, then to an empty
    // string.
    val shown = journal?.text?.takeIf { it.isNotBlank() } ?: journal?.draft ?: ""

    Column(
        Modifier.fillMaxWidth().padding(top = 12.dp)
            .background(Color.White.copy(alpha = 0.5f))
            .border(1.dp, Ink.pencil.copy(alpha = 0.4f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // 抬头：写的是谁 + 换一种写法。
        Row(Modifier.fillMaxWidth()) {
            // The "you wrote" label needs both a save time and non-blank text; otherwise it
            // reports drafting, or the entry count the draft came from.
            val writtenBy = when {
                journal?.savedAt != null && !journal?.text.isNullOrBlank() ->
                    "你写的 · ${journal?.savedAt?.let { hm(it) }} 存了"
                redrafting -> "秘书在写…"
                else -> "秘书写的 · 从这天的 ${dayEntries.size} 条和日程"
            }
            Body(writtenBy, 12.sp, Ink.pencil, modifier = Modifier.weight(1f))
            // Hidden while drafting or editing, so a new draft cannot replace the body under the
            // open editor.
            if (!redrafting && !editingDraft) {
                TextLink("换一种写法", color = Ink.pencil, size = 12.sp) {
                    redraft(journal?.draft)
                }
            }
        }

        // 初稿正文：预览或直接编辑。
        if (editingDraft) {
            // In full-edit mode text is the whole body and is saved verbatim.
            BasicTextField(
                value = text, onValueChange = { text = it; justSaved = false },
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 120.dp),
                textStyle = TextStyle(color = Ink.ink, fontSize = 15.sp, lineHeight = 25.sp))
        } else if (shown.isNotEmpty()) {
            Text(shown, color = Ink.ink, fontSize = 15.sp, lineHeight = 25.sp)
        } else if (!redrafting) {
            Body(
                if (dayEntries.isEmpty()) "这天没记东西。秘书只知道日历里的事，其他的只有你知道。"
                else "秘书还没动笔。", 14.sp, Ink.soft
            )
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            if (!editingDraft) {
                val label = if (!journal?.text.isNullOrBlank()) "改一改" else "我来改"
                // Entering edit mode copies shown into text, replacing any additions typed below,
                // so the editor starts from the full body.
                TextLink(label, size = 12.sp) { text = shown; editingDraft = true }
            }
        }
    }

    // 补丁：用户补写的几句；存的时候和初稿拼成一篇。
    if (!editingDraft) {
        Hand("你补几句", 19.sp, Ink.pencil, Modifier.padding(top = 18.dp, bottom = 4.dp))
        Box(Modifier.fillMaxWidth().background(Color.White).border(1.dp, Ink.dot)
            .padding(12.dp).defaultMinSize(minHeight = 110.dp)) {
            // The hint shows when there is no addition; after a save text equals shown, so the box
            // empties again.
            if (text.isEmpty() || text == shown) {
                Body("秘书不知道的：心情、没记下的事。不写也行。", 14.sp, Ink.pencil)
            }
            BasicTextField(
                value = if (text == shown) "" else text,
                onValueChange = { text = it; justSaved = false },
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Ink.ink, fontSize = 20.sp,
                    fontFamily = LocalFaces.current.hand, lineHeight = 32.sp))
        }
    }

    Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((k, label) in MOODS) {
                val on = mood == k
                Box(
                    Modifier.border(1.dp, if (on) Ink.ink else Ink.pencil)
                        .background(if (on) Color.White else Color.Transparent)
                        .clickable(role = Role.RadioButton) {
                            // Tapping the selected mood clears it to null; any change resets the
                            // saved marker.
                            mood = if (on) null else k; justSaved = false }
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                ) { Hand(label, 18.sp, if (on) Ink.ink else Ink.pencil) }
            }
        }
        TextLink(if (justSaved) "存好了" else "存好", color = if (justSaved) Ink.soft else Ink.ink,
            size = 14.sp) {
                // Outside edit mode, the body and additions are joined by a newline with blanks
                // dropped; "Walked." plus "Tired." saves as "Walked.\nTired.", while text equal to
                // shown saves just "Walked.".
                val finalText = if (editingDraft) text else
                    listOf(shown, if (text == shown) "" else text)
                        .filter { it.isNotBlank() }.joinToString("\n")
                ui.saveJournal(day, finalText, mood)
                // The local copy is updated straight after saving so the header and shown reflect
                // the save without reading the journal again; a day with no journal gets a new one
                // stamped with today.
                journal = (journal ?: Journal(day, createdAt = ui.today(), updatedAt = ui.today()))
                    .copy(text = finalText, mood = mood, savedAt = ui.today())
                // Setting text to the saved body makes it equal to shown, which the additions box
                // treats as empty.
                text = finalText
                editingDraft = false
                justSaved = true
        }
    }

    // 来源：这天的原始条目，点开回到条目本身。
    if (dayEntries.isNotEmpty()) {
        Hand("这天时间线上的", 19.sp, Ink.pencil, Modifier.padding(top = 18.dp, bottom = 4.dp))
        dayEntries.forEach { e ->
            Row(
                Modifier.fillMaxWidth().clickable(role = Role.Button) { openEntry(e.id) }
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top
            ) {
                Num(hm(e.capturedAt), 12.sp, Ink.soft, Modifier.width(40.dp).padding(top = 3.dp))
                // The row falls back from the title to the raw text, then to a fixed placeholder
                // for entries with neither.
                Text(e.title.ifEmpty { e.rawText.ifEmpty { "一张截图" } }, color = Ink.ink,
                    fontSize = 14.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
            DottedRule()
        }
    }
    Body("秘书写的和你补的存成一篇；随时可以再改。", 12.sp, Ink.pencil,
        modifier = Modifier.padding(top = 10.dp, bottom = 30.dp))
}

/** 「往日」—— 存过的日记，按月分组。 */
@Composable
fun JournalListScreen(ui: TinyUi, back: () -> Unit, openDay: (String) -> Unit) {
    // Loaded once, with no key, so a journal saved elsewhere appears only when this screen is
    // composed anew; month grouping relies on the order journals() returns.
    val list = remember { ui.journals() }
    Column(
        Modifier.fillMaxSize().dotPaper().windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp).verticalScroll(rememberScrollState())
    ) {
        BackLink("日记", back)
        TitleText("往日", 30.sp, modifier = Modifier.padding(top = 6.dp))
        Body(if (list.isEmpty()) "还没有存过" else "写了 ${list.size} 天", 12.sp,
            Ink.soft, modifier = Modifier.padding(top = 2.dp))
        // A plain local rather than state, reset on each recomposition and compared against each
        // journal's "yyyy-MM" prefix to decide where headers go.
        var month = ""
        list.forEach { j ->
            val m = j.day.substring(0, 7)
            if (m != month) {
                month = m
                // 换月时加一个月份标题。
                Row(Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
                    TitleText(monthLabel(m), 22.sp)
                    Box(Modifier.weight(1f).padding(bottom = 6.dp).height(1.dp).background(Ink.ink.copy(alpha = 0.25f)))
                }
            }
            Row(
                Modifier.fillMaxWidth().clickable(role = Role.Button) { openDay(j.day) }
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top
            ) {
                Column(Modifier.width(40.dp)) {
                    // Characters from index 8 are the day of month with leading zeros stripped, so
                    // a key ending "-05" shows "5".
                    Num(j.day.substring(8).trimStart('0'), 30.sp)
                    Body(weekdayOf(j.day), 11.sp, Ink.soft)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // The headline is the first non-blank line, cut to 24 characters with an
                    // ellipsis added only when it was longer.
                    Hand((j.text.orEmpty().lineSequence().firstOrNull { it.isNotBlank() } ?: "")
                        .take(24).let { if ((j.text.orEmpty().lineSequence().firstOrNull { it.isNotBlank() } ?: "")
                            .length > 24) "$it…" else it }, 19.sp, Ink.ink)
                    // The lines after the headline are joined with spaces into a preview capped at
                    // two lines.
                    val rest = j.text.orEmpty().trim().lineSequence().drop(1).joinToString(" ").trim()
                    if (rest.isNotEmpty()) {
                        Text(rest, color = Ink.soft, fontSize = 12.sp, lineHeight = 18.sp,
                            overflow = TextOverflow.Ellipsis, maxLines = 2)
                    }
                }
                // Unknown mood keys are shown as stored rather than hidden.
                j.mood?.let { Hand(MOODS.firstOrNull { p -> p.first == it }?.second ?: it, 16.sp, Ink.redPen) }
            }
            DottedRule()
        }
        Spacer(Modifier.height(30.dp))
    }
}

/** 某一天的日记页 —— 从往日点开。 */
@Composable
fun JournalDayScreen(ui: TinyUi, day: String, back: () -> Unit, openEntry: (String) -> Unit) {
    Column(
        Modifier.fillMaxSize().dotPaper().windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp).verticalScroll(rememberScrollState())
    ) {
        BackLink("往日", back)
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.Bottom) {
            // Same positional slicing as the list: day from index 8, month from the first seven
            // characters, year from the first four.
            Num(day.substring(8).trimStart('0'), 84.sp)
            Column(Modifier.padding(start = 12.dp, bottom = 12.dp)) {
                TitleText(monthLabel(day.substring(0, 7)), 22.sp)
                Body("${weekdayOf(day)} · ${day.substring(0, 4)}", 13.sp, Ink.soft)
            }
        }
        Rule(modifier = Modifier.padding(top = 6.dp))
        JournalEditor(ui, day, openEntry)
    }
}

private fun monthLabel(ym: String): String {
    // Reads the month number after the dash; a non-numeric month returns the input unchanged, and
    // "…-03" picks the third name.
    val m = ym.substring(5).toIntOrNull() ?: return ym
    return listOf("一月", "二月", "三月", "四月", "五月", "六月",
        "七月", "八月", "九月", "十月", "十一月", "十二月")[m - 1]
}

/**
 * DayOfWeek ordinals run Monday 0 to Sunday 6, matching this list's order; any parse failure
 * yields an empty string.
 */
private fun weekdayOf(day: String): String = try {
    listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")[
        LocalDate.parse(day).dayOfWeek.ordinal]
} catch (_: Throwable) { "" }
