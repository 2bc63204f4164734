/*
 * Shows a scrollable log of recent screenshot-processing results, with a full-screen preview of
 * any tapped thumbnail. LogScreen collects ui.recentScreenshots as state and draws one LogRow per
 * record. Tapping a row's thumbnail stores its path in `viewing`, which overlays ImageViewer until
 * it is dismissed. Each LogRow loads the events and inbox items linked to its screenshot from
 * ui.store. Private helpers turn the record's status, source and fail reason into Chinese labels
 * and colours.
 */
package app.pelnotix.ui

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
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.model.ScreenshotSource
import app.pelnotix.core.model.ScreenshotStatus
import app.pelnotix.core.store.ScreenshotRecord

@Composable
fun LogScreen(ui: TinyUi, back: () -> Unit, openEvent: (String) -> Unit, openTrace: (String) -> Unit) {
    val recent by ui.recentScreenshots.collectAsState()
    // Path of the thumbnail being previewed; null means no preview is open.
    var viewing by remember { mutableStateOf<String?>(null) }
    // OnBack is enabled only while a preview is open, and its handler just closes the preview.
    OnBack(viewing != null) { viewing = null }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().dotPaper().windowInsetsPadding(WindowInsets.safeDrawing).padding(horizontal = 22.dp)) {
            BackLink("设置", back)
            TitleText("处理记录", size = 28.sp, modifier = Modifier.padding(top = 6.dp))
            Body("最近 100 张截图的处理结果。点“看诊断”能看到每一步是怎么判断的。只存在这台手机上。", color = Ink.soft, size = 12.sp, modifier = Modifier.padding(bottom = 8.dp))
            Rule()
            // The empty-state hint sits above the LazyColumn rather than replacing it, so the list
            // still takes the remaining height through weight(1f).
            if (recent.isEmpty()) Hand("还没有处理过截图", size = 20.sp, color = Ink.pencil, modifier = Modifier.padding(vertical = 16.dp))
            LazyColumn(Modifier.weight(1f)) {
                // Keying rows by record id keeps each row's remembered store lookups with the same
                // screenshot when the list reorders or grows.
                items(recent, key = { it.id }) { shot ->
                    LogRow(ui, shot, openEvent, { openTrace(shot.id) }, { viewing = shot.thumbnailPath })
                }
            }
        }
        // Full-screen preview of the tapped thumbnail
        viewing?.let { ImageViewer(it, null, emptyList()) { viewing = null } }
    }
}

@Composable
internal fun LogRow(ui: TinyUi, s: ScreenshotRecord, openEvent: (String) -> Unit, openTrace: () -> Unit, view: () -> Unit) {
    // These lookups are cached per id and status. They rerun when a screenshot moves from QUEUED
    // to DONE, for example, but not on every recomposition.
    val events = remember(s.id, s.status) { ui.store.eventsForScreenshot(s.id) }
    val inbox = remember(s.id, s.status) { ui.store.inboxForScreenshot(s.id) }
    val (verdict, tone) = statusLabel(s)
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Sticker(s.thumbnailPath, 34.dp, 54.dp, 0f, modifier = Modifier.clickable(onClick = view))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Body(verdict, size = 14.sp, color = tone, bold = true)
                Body("${monthNumber(s.createdAt)}/${dayOfMonth(s.createdAt)} ${hm(s.createdAt)} · ${sourceLabel(s.source)}", size = 12.sp, color = Ink.soft)
            }
            // Shows the thread key without its prefix up to the first colon, so "chat:abc" shows
            // "abc". A key with no colon is shown whole, and a null key shows no line.
            s.threadKey?.substringAfter(':')?.let {
                Body("对话：$it", size = 12.sp, color = Ink.soft)
            }
            events.forEach { e ->
                TextLink("${monthNumber(e.startAt)}/${dayOfMonth(e.startAt)} ${hm(e.startAt)} ${e.title}", size = 13.sp) { openEvent(e.id) }
            }
            inbox.forEach {
                // An inbox item whose action has an empty title falls back to a generic "一件事"
                // label.
                Body("收纳袋：${it.action.title.ifEmpty { "一件事" }} · ${it.note}", size = 13.sp)
            }
            reasonText(s)?.let { Body(it, color = Ink.redPen, size = 12.sp) }
            TextLink("看诊断：每一步怎么判断的 ›", color = Ink.bluePen, size = 12.sp, onClick = openTrace)
        }
    }
    DottedRule()
}

/**
 * This `when` is an expression with no else branch, so adding a ScreenshotStatus value fails to
 * compile until it is mapped here. PROCESSING and NEW share one label.
 */
private fun statusLabel(s: ScreenshotRecord): Pair<String, Color> = when (s.status) {
    ScreenshotStatus.DONE -> "已处理" to Ink.ink
    ScreenshotStatus.NEEDS_REVIEW -> "放进收纳袋" to Ink.bluePen
    ScreenshotStatus.SKIPPED -> "跳过（判断无关，没上传）" to Ink.pencil
    ScreenshotStatus.QUEUED -> "排队中" to Ink.pencil
    ScreenshotStatus.PROCESSING, ScreenshotStatus.NEW -> "正在看" to Ink.pencil
    ScreenshotStatus.FAILED -> "失败" to Ink.redPen
    ScreenshotStatus.REJECTED -> "已划掉" to Ink.pencil
}

private fun sourceLabel(s: ScreenshotSource) = when (s) {
    ScreenshotSource.LIBRARY -> "相册"
    ScreenshotSource.SHARE -> "分享"
    ScreenshotSource.INTENT -> "快捷指令"
}

/**
 * Returns null when there is no failReason. Exact codes are tested before prefixes, so "network"
 * and "network: timeout" take different branches. "server_503" becomes "识别服务出错（503）", and unknown
 * codes are shown raw. A positive retryCount is appended, for example " · 已重试 2 次".
 */
private fun reasonText(s: ScreenshotRecord): String? {
    val r = s.failReason ?: return null
    val human = when {
        r == "quota" -> "今天的次数用完了，明天零点接着看"
        r == "network" -> "没连上网"
        r.startsWith("network: ") -> "没连上网：${r.removePrefix("network: ")}"
        r == "busy" -> "同一段对话的截图在排队"
        r == "interrupted" -> "处理到一半 App 被关掉了，会自动重来"
        r == "unauthorized" -> "服务器拒绝了请求（设备校验没通过）"
        r == "ocr" -> "没能读出图里的文字"
        r == "bad_response" -> "识别服务返回的内容看不懂"
        r.startsWith("server_") -> "识别服务出错（${r.removePrefix("server_")}）"
        r.startsWith("bad_request_") -> "请求被拒绝（${r.removePrefix("bad_request_")}）"
        else -> r
    }
    return if (s.retryCount > 0) "$human · 已重试 ${s.retryCount} 次" else human
}
