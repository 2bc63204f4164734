package app.pelnotix.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.model.EntryKind

/** 一条记录：原件，秘书整理出的，改了哪里；可以再试一次或删掉。 */
@Composable
fun EntryScreen(ui: TinyUi, entryId: String, onBack: () -> Unit, onOpenDetail: (String) -> Unit) {
    // Re-read whenever the entry or item stream changes, so a retry shows its result here (its
    // items land after the entry is marked done).
    val entries by ui.entries.collectAsState()
    val open by ui.openItems.collectAsState()
    val e = remember(entries, entryId) { ui.entry(entryId) }
    val items = remember(entries, open, entryId) { ui.items(entryId) }
    Column(
        Modifier.fillMaxSize().dotPaper().windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BackLink("返回", onBack)
        if (e == null) {
            Hand("这条已经不在了", 24.sp, Ink.pencil)
            return@Column
        }
        TitleText(e.title.ifEmpty { kindLabel(e.kind) }, 26.sp)
        Body("${monthNumber(e.capturedAt)}/${dayOfMonth(e.capturedAt)} ${hm(e.capturedAt)} · ${statusLabel(e.status)}" +
            (e.failReason?.let { " · $it" } ?: ""), 13.sp, Ink.soft)
        ui.screenshot(e.id)?.thumbnailPath?.let { Sticker(it, 120.dp, 200.dp, -2f) }
        if (e.rawText.isNotEmpty()) Body(e.rawText, 15.sp)
        if (e.summary.isNotEmpty()) Body(e.summary, 14.sp, Ink.soft)
        e.say?.let { Hand(it, 20.sp, Ink.bluePen) }

        ui.applied(e)?.let { rec ->
            if (rec.changes.isNotEmpty()) {
                Rule(false)
                Hand(if (rec.undone) "改过的（已撤销）" else "改了这些", 19.sp, Ink.pencil)
                rec.changes.forEach { Body("· ${it.text}", 14.sp, struck = rec.undone) }
            }
        }
        if (items.isNotEmpty()) {
            Rule(false)
            Hand("整理出的", 19.sp, Ink.pencil)
            items.forEach { item ->
                val eventId = item.eventId
                Row(
                    Modifier.fillMaxWidth()
                        .then(if (eventId != null) Modifier.clickable(role = Role.Button) { onOpenDetail(eventId) } else Modifier)
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Body(item.text, 15.sp, struck = !item.open)
                        val meta = listOfNotNull(item.dueAt?.let { "${monthNumber(it)}/${dayOfMonth(it)} ${hm(it)}" },
                            item.detail.takeIf { it.isNotEmpty() && it != item.text })
                        if (meta.isNotEmpty()) Body(meta.joinToString(" · "), 12.sp, Ink.soft)
                    }
                    if (eventId != null) Text("›", color = Ink.ink, fontSize = 20.sp)
                }
                DottedRule()
            }
        }
        Row(Modifier.padding(top = 10.dp, bottom = 30.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // Screenshots go through the pipeline; the assistant refuses to retry them.
            if (e.kind != EntryKind.IMAGE) TextLink("重试") { ui.retryEntry(e.id) }
            TextLink("删除", Ink.redPen) { ui.deleteEntry(e.id); onBack() }
        }
    }
}
