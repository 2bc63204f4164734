/*
 * Shows a single voice note, found by id in the list that TinyUi publishes, and lets the user edit
 * its title and tidied text, retry a failed job, toggle the raw transcript and delete it. The note
 * is looked up again on every recomposition, so edits saved through ui.editVoice show up once the
 * list flow emits again. Three local flags switch between read and edit views. Editable holds its
 * own draft and reports back through two callbacks: one that saves and one that ends editing.
 */
package app.pelnotix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.model.VoiceNote
import app.pelnotix.core.model.VoiceStatus

@Composable
fun VoiceDetailScreen(ui: TinyUi, noteId: String, back: () -> Unit) {
    val notes by ui.voiceNotes.collectAsState()
    // Null when no note has this id, for example right after it was deleted elsewhere.
    val note = notes.firstOrNull { it.id == noteId }
    // These flags are remembered only while this screen stays in composition, so leaving and
    // reopening the screen starts in read mode.
    var editingTitle by remember { mutableStateOf(false) }
    var editingNote by remember { mutableStateOf(false) }
    var showTranscript by remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().dotPaper()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BackLink("语音记录", back)
        if (note == null) {
            Hand("这条记录已经删掉了", color = Ink.pencil, size = 20.sp)
            // Ends the Column body early, so only the back link and this message are drawn.
            return@Column
        }
        // Only finished notes can be edited and show their text and transcript.
        val doneStatus = note.status == VoiceStatus.DONE

        if (editingTitle) {
            // Passes the current body unchanged, so only the title is replaced. For example,
            // typing "Trip" saves ("Trip", note.note).
            Editable(note.title, 24.sp, true, { ui.editVoice(note.id, it, note.note) }) { editingTitle = false }
        } else {
            // An empty title shows a tap-to-name prompt when the note is done, and a generic
            // recording label otherwise. Pencil grey marks both as placeholders.
            val t = note.title.ifEmpty { if (doneStatus) "点这里起个标题" else "一段录音" }
            Hand(t, color = if (note.title.isEmpty()) Ink.pencil else Ink.ink, size = 26.sp,
                modifier = Modifier.fillMaxWidth().let { m ->
                    if (doneStatus) m.clickableNoRipple { editingTitle = true } else m
                })
        }
        Body(
            "${monthNumber(note.recordedAt)}月${dayOfMonth(note.recordedAt)}日 ${weekday(note.recordedAt)} ${hm(note.recordedAt)} · 录了 ${mmss(note.durationMs)}",
            13.sp, Ink.soft,
        )
        // voiceStatus returns a text and colour pair. A null text hides the whole status row.
        val (statusText, statusColor) = voiceStatus(note)
        if (statusText != null) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Body(statusText, 14.sp, statusColor)
                // Retry appears for a FAILED status, and also for any status that carries a
                // failReason.
                if (note.status == VoiceStatus.FAILED || note.failReason != null) {
                    TextLink("再试一次", size = 14.sp) { ui.retryVoice(note.id) }
                }
            }
        }
        Rule()
        if (doneStatus) {
            if (editingNote) {
                // Mirrors the title edit: the title is kept and only the body is replaced.
                Editable(note.note, 16.sp, false, { ui.editVoice(note.id, note.title, it) }) { editingNote = false }
            } else {
                // Wrapping in SelectionContainer lets the text be copied, while a tap still
                // switches to edit mode.
                SelectionContainer {
                    Body(
                        note.note.ifEmpty { "整理出来是空的，点下面的原文看看" },
                        16.sp,
                        color = if (note.note.isEmpty()) Ink.pencil else Ink.ink,
                        modifier = Modifier.fillMaxWidth().clickableNoRipple { editingNote = true },
                    )
                }
                Body("点一下文字就能改", 12.sp, Ink.soft)
            }
            Rule(false, Modifier.padding(top = 8.dp))
            TextLink(if (showTranscript) "收起原文" else "看原文（逐字转写）", size = 14.sp) { showTranscript = !showTranscript }
            if (showTranscript) {
                SelectionContainer {
                    // An empty transcript gets a placeholder instead of a blank line.
                    Body(note.transcript.ifEmpty { "（没听到说话）" }, 14.sp, Ink.soft, modifier = Modifier.fillMaxWidth())
                }
            }
        } else {
            Body("整理好以后，文字会出现在这里。", 14.sp, Ink.soft)
        }
        Spacer(Modifier.padding(top = 20.dp))
        // Deletes first and then navigates away, so this screen is not left showing the removed
        // note.
        TextLink("删除这条记录", color = Ink.redPen, size = 14.sp) { ui.deleteVoice(note.id); back() }
        Spacer(Modifier.padding(bottom = 24.dp))
    }
}

/**
 * The draft v is seeded from initial once. Later changes to initial are ignored while the field
 * stays composed. LaunchedEffect(Unit) runs once when the field appears and requests focus, which
 * opens the keyboard right away. Losing focus always calls done, but commit runs only if the draft
 * differs from initial.
 */
@Composable
private fun Editable(initial: String, size: TextUnit, singleLine: Boolean, commit: (String) -> Unit, done: () -> Unit) {
    var v by remember { mutableStateOf(initial) }
    val fr = remember { FocusRequester() }
    LaunchedEffect(Unit) { fr.requestFocus() }
    BasicTextField(
        value = v, onValueChange = { v = it }, singleLine = singleLine,
        textStyle = TextStyle(Ink.ink, size, lineHeight = size * 1.5f),
        modifier = Modifier.fillMaxWidth()
            .background(Ink.highlight.copy(alpha = 0.25f), RoundedCornerShape(2.dp))
            .padding(6.dp)
            .focusRequester(fr)
            // Leaving the field ends editing; the text is committed only if it changed.
            .onFocusLost { if (v != initial) commit(v); done() },
    )
}

/**
 * Wraps clickable and tags the element with the Button role for accessibility, forwarding taps to
 * onClick.
 */
private fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    this.clickable(role = Role.Button, onClick = onClick)
