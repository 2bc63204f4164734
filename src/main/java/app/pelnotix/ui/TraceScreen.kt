/*
 * Shows the processing record of one screenshot: its thumbnail, its capture time and status, and
 * each stored trace step in order. The record and the steps are loaded once per screenshotId and
 * then drive both the visible list and the plain text that the copy button puts on the clipboard.
 * Tapping the thumbnail sets viewing, which draws a full-screen ImageViewer over the page until it
 * is closed or back is pressed.
 */
package app.pelnotix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.model.TraceStage
import app.pelnotix.core.model.TraceStep

/** 一张截图的处理记录：逐步列出每一步的判断，可复制成纯文本。 */
@Composable
fun TraceScreen(ui: TinyUi, screenshotId: String, back: () -> Unit) {
    // Keyed on screenshotId, so recomposition reuses these results, and steps added while the
    // screen is open do not appear until the id changes. A missing record gives null, and the
    // header falls back to the thumbnail alone.
    val record = remember(screenshotId) { ui.screenshot(screenshotId) }
    val steps = remember(screenshotId) { ui.store.trace(screenshotId) }
    val clip = LocalClipboardManager.current
    // Nothing resets this flag, so the button keeps its "copied" label for as long as this screen
    // stays composed.
    var copied by remember { mutableStateOf(false) }
    var viewing by remember { mutableStateOf(false) }
    OnBack(viewing) { viewing = false }

    // The Box lets the ImageViewer, drawn after the scrolling column, sit on top of it.
    Box(Modifier.fillMaxSize()) {
    Column(
        Modifier.fillMaxSize().dotPaper().windowInsetsPadding(WindowInsets.safeDrawing).padding(horizontal = 22.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        BackLink("处理记录", back)

        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            Sticker(record?.thumbnailPath, 46.dp, 74.dp, -2f, modifier = Modifier.clickable { viewing = true })
            Column {
                TitleText("诊断", 26.sp)
                if (record != null) {
                    Body("截图时间 ${monthNumber(record.takenAt)}/${dayOfMonth(record.takenAt)} ${hm(record.takenAt)} · 当前状态 ${record.status.name.lowercase()}", 12.sp, Ink.soft)
                }
                Body("每一步是怎么判断的。只存在这台手机上。", 12.sp, Ink.soft)
            }
        }

        Rule()

        // With no steps, only this note shows, and the loop below draws nothing.
        if (steps.isEmpty()) {
            Hand("这张截图是加诊断功能之前处理的，没有记录", 18.sp, Ink.pencil)
        }
        // 之前已出现过读字步骤时，再次读字说明重试过
        var lastRead = -1L
        for (step in steps) {
            if (step.stage == TraceStage.OCR && lastRead >= 0) {
                Hand("—— ${hm(step.at)} 又试了一次 ——", 16.sp, Ink.pencil, Modifier.padding(top = 4.dp))
            }
            if (step.stage == TraceStage.OCR) lastRead = step.at
            StepRow(step)
        }

        // The copied text uses the same steps list that is shown on screen. When the record is
        // null, its id is printed as "?".
        Row(Modifier.padding(vertical = 12.dp), verticalAlignment = Alignment.Top) {
            InkButton(if (copied) "已复制，可以粘贴发给开发者" else "复制诊断信息", onClick = {
                clip.setText(AnnotatedString(plainText(record?.id, steps)))
                copied = true
            })
        }
    }
    if (viewing) {
        ImageViewer(record?.thumbnailPath, null, quotes = emptyList(), onClose = { viewing = false })
    }
    }
}

@Composable
private fun StepRow(step: TraceStep) {
    // Each row keeps its own expanded state, so opening one row's raw data leaves the other rows
    // closed.
    var expanded by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            Body(hm(step.at), 11.sp, Ink.soft, modifier = Modifier.width(38.dp).padding(top = 2.dp))
            Column(Modifier.weight(1f)) {
                Body(step.stage, 12.sp, Ink.redPen, bold = true)
                Body(step.summary, 14.sp)
                if (step.detail != null) {
                    Text(
                        if (expanded) "收起原始数据" else "看原始数据",
                        color = Ink.bluePen,
                        fontSize = 12.sp,
                        modifier = Modifier.padding(vertical = 4.dp)
                            .clickable(role = Role.Button) { expanded = !expanded },
                    )
                    // This branch is only reached after the null check on detail above.
                    if (expanded) {
                        Text(
                            step.detail!!,
                            color = Ink.ink,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 11.sp,
                            lineHeight = 15.sp,
                            modifier = Modifier.fillMaxWidth()
                                .background(Color.White.copy(alpha = 0.7f), RoundedCornerShape(6.dp)).padding(8.dp),
                        )
                    }
                }
            }
        }
        DottedRule()
    }
}

/**
 * Builds one header line, then one "[time] stage：summary" line per step, and indents every line of
 * a step's detail by four spaces. For example, a detail of "a\nb" becomes "    a" and "    b"
 * under its step line.
 */
private fun plainText(id: String?, steps: List<TraceStep>): String = buildString {
    appendLine("PelnoTix 诊断 · 截图 ${id ?: "?"}")
    for (s in steps) {
        appendLine("[${hm(s.at)}] ${s.stage}：${s.summary}")
        val detail = s.detail
        if (detail != null) appendLine(detail.prependIndent("    "))
    }
}
