/*
 * Draws the inbox screen as one scrolling column with three lists: entries waiting for the user's
 * decision, screenshots still queued, processing or failed, and screenshots skipped on the phone.
 * The three lists come from `ui` and are collected as Compose state, so any change to them redraws
 * the screen. Buttons call back into `ui` (`accept`, `dismiss`, `dismissScreenshots`) or into
 * `ui.host.reprocess`. Local state (`picking`, `viewing`, `confirmingRemoveAll`) controls two
 * overlays and the two-tap delete. The overlays are drawn after the column inside the same `Box`,
 * so they sit on top of it, and setting their state back to null closes them.
 */
package app.pelnotix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.merge.TimeParse
import app.pelnotix.core.model.InboxEntry
import app.pelnotix.core.model.InboxReason
import app.pelnotix.core.model.ScreenshotStatus

@Composable
fun InboxScreen(ui: TinyUi, back: () -> Unit) {
    // Each `collectAsState` value is read during composition, so a new emission from `inbox`,
    // `waiting` or `skipped` recomposes the whole screen.
    val inbox by ui.inbox.collectAsState()
    val waiting by ui.waiting.collectAsState()
    val skipped by ui.skipped.collectAsState()
    // Holds the entry whose time is being chosen; when it is non-null, `TimePickerSheet` is shown
    // over the list.
    var picking by remember { mutableStateOf<InboxEntry?>(null) }
    // The skipped list starts expanded; the header link flips this flag.
    var skippedOpen by remember { mutableStateOf(true) }
    // Set by the first tap on remove-all, so the label turns into a confirmation with the count;
    // the second tap does the delete and clears the flag.
    var confirmingRemoveAll by remember { mutableStateOf(false) }
    // 点开截图看大图
    var viewing by remember { mutableStateOf<Triple<String?, String, List<String>>?>(null) }
    // Each handler is registered with the condition that its state is active, and it resets only
    // that state.
    OnBack(confirmingRemoveAll) { confirmingRemoveAll = false }
    OnBack(picking != null) { picking = null }
    OnBack(viewing != null) { viewing = null }

    // 调试开关：直接打开第一条的选时间 / 截图大图
    LaunchedEffect(inbox) {
        if (ui.debugPicker && picking == null && inbox.isNotEmpty()) {
            picking = inbox.first(); ui.debugPicker = false
        }
        if (ui.debugViewer && inbox.isNotEmpty()) {
            val e = inbox.first()
            // Builds the same path, caption and evidence triple that tapping the first entry's
            // sticker would build.
            viewing = Triple(ui.screenshot(e.screenshotId)?.thumbnailPath, e.action.title + " · " + e.note, e.action.evidence)
            ui.debugViewer = false
        }
    }

    // The `Box` lets the viewer and the picker declared at its end draw on top of the scrolling
    // column.
    Box(Modifier.fillMaxSize().dotPaper()) {
        // The column scrolls as a whole rather than being a lazy list, so every row of all three
        // lists is composed at once.
        Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp).verticalScroll(rememberScrollState())) {
            BackLink("日程本", back)
            Column(Modifier.fillMaxWidth().background(Ink.kraft, RoundedCornerShape(0.dp, 0.dp, 14.dp, 14.dp)).padding(14.dp)) {
                TitleText("收纳袋", 28.sp)
                Body("拿不准的、还没处理完的，先放在这里", 13.sp, color = Ink.kraftInk)
            }
            Section("等你决定", inbox.size, "7 天不管会自动收起")
            Rule()
            if (inbox.isEmpty()) Hand("都处理完了", 20.sp, Ink.pencil, Modifier.padding(vertical = 12.dp))
            for (e in inbox) {
                // The screenshot lookup may return null; the sticker then gets a null path and the
                // viewer gets a null image.
                val shot = ui.screenshot(e.screenshotId)
                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), Arrangement.spacedBy(12.dp), Alignment.Top) {
                    Sticker(shot?.thumbnailPath, 46.dp, 74.dp, tilt = -3f,
                        modifier = Modifier.clickable(role = Role.Button) {
                            viewing = Triple(shot?.thumbnailPath, e.action.title + " · " + e.note, e.action.evidence)
                        }.semantics { contentDescription = "看大图" })
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        val s = e.action.start
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The start text is converted with the action's own timezone. If there
                            // is no start, or the conversion yields null, only the title is shown.
                            val t = s?.let { TimeParse.toEpochMs(it, e.action.timezone) }
                            if (t != null) Num(weekday(t) + " " + hm(t), 17.sp)
                            Body(e.action.title.ifEmpty { "一件事" }, 15.sp, bold = true)
                        }
                        // Only the first evidence line is quoted here; the viewer receives all of
                        // them.
                        e.action.evidence.firstOrNull()?.let { Body("“$it”", 13.sp, color = Ink.soft) }
                        Hand(e.note, 18.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                            // 主操作按原因决定；缺时间的先去选时间，其余直接收下
                            when (e.reason) {
                                // Only `MISSING` opens the picker. Every other reason accepts at
                                // once without a time.
                                InboxReason.MISSING -> TextLink("写上时间") { picking = e }
                                InboxReason.CANCEL -> TextLink("划掉它") { ui.accept(e.id) }
                                InboxReason.CONFLICT -> TextLink("按聊天改") { ui.accept(e.id) }
                                else -> TextLink("放进日历") { ui.accept(e.id) }
                            }
                            // Both labels dismiss the entry; only the wording changes for `CANCEL`
                            // and `CONFLICT`.
                            TextLink(
                                if (e.reason == InboxReason.CANCEL || e.reason == InboxReason.CONFLICT) "不用" else "划掉",
                                color = Ink.soft,
                            ) { ui.dismiss(e.id) }
                        }
                    }
                }
                DottedRule()
            }

            // 还在路上：排队、处理中或没处理成的截图
            Section("还在路上", waiting.size, null); Rule(false)
            if (waiting.isEmpty()) Body("没有", 14.sp, color = Ink.pencil, modifier = Modifier.padding(vertical = 10.dp))
            // Newest screenshots are shown first.
            for (r in waiting.sortedByDescending { it.takenAt }) {
                // The failure kind is the text before the first colon. A reason without a colon is
                // used whole, and a null reason gives a null kind.
                val failKind = r.failReason?.substringBefore(':')
                // 主行说现在的状态，浅行补一句说明
                val (headline, sub) = when {
                    r.status == ScreenshotStatus.PROCESSING || r.status == ScreenshotStatus.NEW -> "正在看" to "马上就好"
                    failKind == "quota" -> "今天看满了" to "明天零点接着看"
                    failKind == "busy" -> "排队中" to "同一段对话的截图一张张来"
                    r.status == ScreenshotStatus.FAILED -> "没看成" to "可以再试一次"
                    else -> "没连上网" to "会自己再试"
                }
                // The retry button is hidden while a screenshot is queued or processing and for
                // `quota` failures. `busy`, `FAILED` and offline rows still get it.
                val canRetry = r.status != ScreenshotStatus.PROCESSING && r.status != ScreenshotStatus.NEW && failKind != "quota"
                Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
                    Sticker(r.thumbnailPath, 46.dp, 74.dp, 0f,
                        modifier = Modifier.clickable(role = Role.Button) {
                            // Waiting screenshots have no evidence, so the viewer gets the status
                            // line as its caption and an empty list.
                            viewing = Triple(r.thumbnailPath, "$headline · $sub", emptyList())
                        }.semantics { contentDescription = "看大图" })
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Hand(headline, 19.sp, Ink.ink)
                            Body(sub, 12.sp, color = Ink.soft)
                        }
                        // Shows month/day and hour:minute of when the screenshot was taken.
                        Body("${monthNumber(r.takenAt)}/${dayOfMonth(r.takenAt)} ${hm(r.takenAt)}", 12.sp, color = Ink.soft)
                        snippetOf(r.ocrText)?.let { Body(it, 13.sp, color = Ink.ink) }
                    }
                    // 手动重跑这一张
                    if (canRetry) BigOutlineButton("现在再试") { ui.host.reprocess(r.assetId) }
                }
                DottedRule()
            }

            // 跳过的截图：可折叠；全部移除要点两次
            Row(Modifier.padding(top = 18.dp), verticalAlignment = Alignment.CenterVertically) {
                TitleText("跳过的截图", 19.sp, color = Ink.pencil)
                // The weight pushes the remove and collapse links to the right end of the row.
                Num("  " + skipped.size, 20.sp, color = Ink.pencil, modifier = Modifier.weight(1f))
                if (skipped.isNotEmpty()) {
                    // 首次点击只是待确认，再点一次才真删
                    val remText = if (confirmingRemoveAll) "确定移除 " + skipped.size + " 张？" else "全部移除"
                    TextLink(remText, color = Ink.redPen, size = 13.sp) {
                        if (confirmingRemoveAll) {
                            // Passes the whole current skipped list, then returns the label to its
                            // first state.
                            ui.dismissScreenshots(skipped); confirmingRemoveAll = false
                        } else confirmingRemoveAll = true
                    }
                    // Empty padded box used only as a gap between the two links.
                    Box(Modifier.padding(horizontal = 6.dp))
                }
                TextLink(if (skippedOpen) "收起" else "展开", color = Ink.soft, size = 13.sp) { skippedOpen = !skippedOpen }
            }
            Body(
                "手机上判断跟日程无关，没有上传。其实有日程的点“这张有日程”；不需要的可以移除（相册里的原图不受影响）。",
                12.sp, color = Ink.soft,
            )
            if (skippedOpen && skipped.isNotEmpty()) {
                // Takes the last 20 items and reverses them, so the final element appears at the
                // top. Older items beyond 20 are not listed, while the header count still includes
                // them.
                for (s in skipped.takeLast(20).reversed()) {
                    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
                        Sticker(s.thumbnailPath, 46.dp, 74.dp, 0f,
                            modifier = Modifier.clickable(role = Role.Button) {
                                viewing = Triple(s.thumbnailPath, "跳过了：手机上判断跟日程无关", emptyList())
                            }.semantics { contentDescription = "看大图" })
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Body("${monthNumber(s.takenAt)}/${dayOfMonth(s.takenAt)} ${hm(s.takenAt)}" +
                                (s.threadKey?.let { " · " + it.substringAfter(':') } ?: ""), 12.sp, color = Ink.soft)
                            snippetOf(s.ocrText)?.let { Body(it, 13.sp, color = Ink.ink, modifier = Modifier.padding(end = 4.dp)) }
                        }
                        // 判错了可以重跑这一张，或者直接移除
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            BigOutlineButton("这张有日程") { ui.host.reprocess(s.assetId) }
                            // Removes just this one screenshot through the same call the bulk
                            // removal uses.
                            TextLink("移除", color = Ink.soft, size = 13.sp) { ui.dismissScreenshots(listOf(s)) }
                        }
                    }
                    DottedRule()
                }
            }
        }

        // 截图大图
        viewing?.let { (path, caption, evidence) ->
            ImageViewer(path, caption, evidence) { viewing = null }
        }

        // 点了"写上时间"才出现的选时间
        picking?.let { e ->
            val sug = e.action.start?.let { TimeParse.toEpochMs(it, e.action.timezone) }
            // The suggested start time is passed as `initial`, and it is null when the action has
            // none. The hint joins all evidence lines and the note with spaces. On confirm, the
            // entry is accepted with the chosen epoch milliseconds before the sheet is closed.
            TimePickerSheet(
                initial = sug,
                now = ui.today(),
                title = e.action.title + "，定在什么时候？",
                category = e.action.category,
                hint = (e.action.evidence + e.note).joinToString(" "),
                onCancel = { picking = null },
            ) { whenMs -> ui.accept(e.id, whenMs); picking = null }
        }
    }
}

/**
 * Section header showing a title, a count and an optional note that fills the rest of the row.
 */
@Composable private fun Section(name: String, count: Int, note: String?) {
    Row(Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 4.dp), Arrangement.spacedBy(8.dp), Alignment.Bottom) {
        TitleText(name, 19.sp); Num(count.toString(), 20.sp)
        if (note != null) Body(note, 12.sp, color = Ink.soft, modifier = Modifier.weight(1f).padding(start = 8.dp))
    }
}

// 截图正文：跳过第一行，取之后最多 2 行片段
private fun snippetOf(ocr: String?): String? {
    // Null OCR text becomes an empty string, which yields no usable lines and so a null result.
    // Each line is trimmed, then single-character lines and lines made only of digits, colons,
    // spaces or percent signs are removed.
    val lines = (ocr ?: "").lines().map { it.trim() }
        .filter { it.length > 1 && !it.matches(Regex("^[\\d:：\\s%]+$")) } // 丢纯时间轴行
    // The first line left after filtering is dropped. Example: "12:30", "Alice", "meet at 3",
    // "ok", "bye" gives "meet at 3 / ok", because "12:30" is filtered out and "Alice" is dropped.
    val pick = lines.drop(1).take(2)
    // An empty result becomes null, so callers can skip drawing the snippet.
    return pick.joinToString(" / ").ifEmpty { null }
}

/**
 * Outlined pill button at least 44dp tall, with a 22dp corner radius, announced with the button
 * role and with its label centred.
 */
@Composable private fun BigOutlineButton(text: String, onClick: () -> Unit) = Box(
    Modifier.defaultMinSize(minHeight = 44.dp)
        .border(1.5.dp, Ink.ink, RoundedCornerShape(22.dp)).clickable(role = Role.Button, onClick = onClick)
        .padding(horizontal = 14.dp),
    contentAlignment = Alignment.Center,
) { Body(text, 14.sp, color = Ink.ink, bold = true) }
