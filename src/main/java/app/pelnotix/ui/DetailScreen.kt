/*
 * Shows one event's detail page and lets the user edit its title, location and start time, view
 * the screenshot and quotes it came from, read its change history, revert it or strike it out. The
 * event is looked up again from the collected ui.events state each time that state changes. Every
 * edit goes through ui.edit with the full set of title, start, end and location, so fields that
 * are not being changed are passed back from the current event. Three remembered flags (edit mode,
 * time picking, image viewer) each drive a back handler and an overlay. EditableLine keeps its own
 * text while typing and commits only when it loses focus.
 */
package app.pelnotix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DetailScreen(ui: TinyUi, eventId: String, back: () -> Unit) {
    val events by ui.events.collectAsState()
    // The lookup is repeated only when the events value changes; if the id no longer resolves,
    // back() is called and composition of this screen stops here.
    val ev = remember(events) { ui.event(eventId) } ?: run { back(); return }
    val shot = ui.screenshot(ev.screenshotId)
    val edit = remember { mutableStateOf(false) }
    val focus = LocalFocusManager.current
    val picking = remember { mutableStateOf(false) }
    val showImg = remember { mutableStateOf(false) }
    // Each OnBack call gets the flag for one mode and the action that clears that flag; leaving
    // edit mode also clears focus.
    OnBack(edit.value) { focus.clearFocus(); edit.value = false }
    OnBack(picking.value) { picking.value = false }
    OnBack(showImg.value) { showImg.value = false }

    // The outer Box lets the image viewer and time picker, drawn after the Column, sit on top of
    // the scrolling content.
    Box(Modifier.fillMaxSize().dotPaper()) {
    Column(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp).verticalScroll(rememberScrollState()),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { BackLink("日程本", back) }
            // Focus is cleared before the toggle so that a focused EditableLine gets its
            // focus-lost callback, and saves, while it is still on screen.
            TextLink(if (edit.value) "完成" else "修改") { focus.clearFocus(); edit.value = !edit.value }
        }
        // The date block is clickable only in edit mode, and a tap opens the time picker; outside
        // edit mode it has no click action and no description.
        Row(
            Modifier
                .clickable(enabled = edit.value, role = Role.Button) { picking.value = true }
                .semantics { if (edit.value) contentDescription = "改时间" },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            Num(dayOfMonth(ev.startAt).toString(), size = 72.sp)
            Column(Modifier.padding(bottom = 8.dp)) {
                TitleText(monthName(ev.startAt) + " · " + weekday(ev.startAt), size = 17.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // earlier time, shown only when it differs from the current one
                    val prior = ev.snapshot?.takeIf { it.startAt != ev.startAt }
                    // The earlier start time is drawn struck through, just before the current time
                    // range.
                    prior?.let { Body(hm(it.startAt), size = 16.sp, color = Ink.soft, struck = true) }
                    Num(timeRange(ev.startAt, ev.endAt, ev.allDay), size = 22.sp,
                        modifier = if (edit.value) Modifier.pencilUnderline() else Modifier)
                }
            }
        }
        if (edit.value) {
            // A blank title is saved as the existing title, so the title can never be cleared to
            // empty.
            EditableLine(ev.title, fontSize = 26.sp, autoFocus = false, done = {}) { ui.edit(ev, it.ifBlank { ev.title }, ev.startAt, ev.endAt, ev.location) }
        } else {
            TitleText(ev.title, size = 28.sp, modifier = Modifier.padding(top = 6.dp, bottom = 8.dp))
        }
        // Field rows — rule always; label dims
        Field("地点") {
            // A blank location is saved as null, and the read-only row then shows a dash.
            if (edit.value) EditableLine(ev.location ?: "", fontSize = 15.sp, autoFocus = false, done = {}) { ui.edit(ev, ev.title, ev.startAt, ev.endAt, it.ifBlank { null }) }
            else Body(ev.location ?: "—", size = 15.sp)
        }
        // People are joined with an ideographic comma; an empty list shows a dash.
        Field("和谁") { Body(ev.people.joinToString("、").ifEmpty { "—" }, size = 15.sp) }
        Field("记在") { NoteName() }
        // Evidence sticker — only when present; rotated −2; tap → viewer
        if (ev.evidence.isNotEmpty() || shot?.thumbnailPath != null) {
            Row(
                Modifier.padding(top = 22.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                shot?.thumbnailPath?.let {
                    Sticker(it, width = 150.dp, height = 240.dp, tilt = -2f,
                        modifier = Modifier.clickable(role = Role.Button) { showImg.value = true }
                            .semantics(mergeDescendants = false) { contentDescription = "看大图" })
                }
                Column(
                    Modifier.weight(1f).padding(top = 30.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Hand("是从这几句看出来的", size = 20.sp)
                    ev.evidence.forEach {
                        Text(it, style = TextStyle(Ink.ink, fontSize = 14.sp, lineHeight = 21.sp),
                            modifier = Modifier.background(Ink.highlight).padding(horizontal = 3.dp))
                    }
                    if (shot != null) {
                        // The caption gives how long ago the screenshot was taken, measured from
                        // ui.today().
                        Body("截图 · ${ago(ui.today(), shot.takenAt)}\n原图还在你的相册",
                            size = 12.sp, color = Ink.soft)
                    }
                }
            }
        }
        if (ev.history.isNotEmpty()) {
            TitleText("变更记录", size = 16.sp, color = Ink.soft,
                modifier = Modifier.padding(top = 20.dp, bottom = 4.dp))
            ev.history.forEach {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // History timestamps are shown as month/day followed by hours and minutes, in
                    // a fixed 80dp column so the entry texts line up.
                    Body("${monthNumber(it.at)}/${dayOfMonth(it.at)} ${hm(it.at)}", size = 13.sp,
                        color = Ink.soft, modifier = Modifier.width(80.dp))
                    Body(it.text, size = 13.sp)
                }
            }
        }
        Rule(false, Modifier.padding(top = 24.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // The revert link appears only when a snapshot exists, and it names the snapshot's
            // start time.
            ev.snapshot?.let { TextLink("改回 " + hm(it.startAt)) { ui.revert(ev.id) } }
            // The event is rejected first, and then the screen navigates back.
            TextLink("划掉这件事", color = Ink.redPen) { ui.reject(ev.id); back() }
        }
    }
    // The viewer gets the thumbnail path even when it is null, together with the same evidence
    // quotes shown inline.
    if (showImg.value) ImageViewer(shot?.thumbnailPath, caption = "是从这几句看出来的", quotes = ev.evidence,
        onClose = { showImg.value = false })
    if (picking.value) TimePickerSheet(ev.startAt, ui.today(), "改到什么时候？", ev.category, "",
        onCancel = { picking.value = false }) {
        // The new end time keeps the event's length: with start 1000 and end 4600, picking 9000
        // gives end 9000 + 3600 = 12600. The picker then closes.
        ui.edit(ev, ev.title, it, it + (ev.endAt - ev.startAt), ev.location); picking.value = false
    }
    }
}

// ── Field row ──────────────────────────────────────────────
@Composable private fun Field(label: String, content: @Composable () -> Unit) {
    // Labels take a fixed 48dp width so the values in all rows start at the same x position; each
    // row is followed by a dotted rule.
    Row(Modifier.fillMaxWidth().padding(vertical = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        Body(label, size = 13.sp, color = Ink.soft, modifier = Modifier.width(48.dp))
        content()
    }
    DottedRule()
}

// ── Where the event is written: the app's calendar ──
@Composable private fun NoteName() { Body("日历 · PelnoTix", 15.sp) }

// ── Editable single-line: highlight-fill background, auto-save on blur ──
@Composable private fun EditableLine(
    initial: String,
    fontSize: TextUnit,
    autoFocus: Boolean = true,
    done: () -> Unit,
    onCommit: (String) -> Unit,
) {
    // Keyed on initial, so when a saved edit changes the event and a new initial arrives, the
    // local text resets to it; until then typing stays local.
    val t = remember(initial) { mutableStateOf(initial) }   // keyed on initial: local while typing
    val fr = remember { FocusRequester() }
    val fm = LocalFocusManager.current
    // Runs once when the field enters composition; the detail screen passes autoFocus = false, so
    // the keyboard does not open on its own there.
    LaunchedEffect(Unit) { if (autoFocus) fr.requestFocus() }
    BasicTextField(
        value = t.value,
        onValueChange = { t.value = it },
        modifier = Modifier.fillMaxWidth()
            .background(Ink.highlight.copy(alpha = 0.25f), RoundedCornerShape(2.dp))
            .padding(6.dp)
            .focusRequester(fr)
            .onFocusLost { if (t.value != initial) onCommit(t.value); done() },
        textStyle = TextStyle(Ink.ink, fontSize = fontSize),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { fm.clearFocus() }),
        singleLine = true,
    )
}
