/*
 * Renders the voice-recording screen from state held in TinyUi: the note list, the recording start
 * time and the last error are collected as Compose state, and a non-null start time switches the
 * top area from the start button to Recorder. Recorder polls the clock every 250 ms to drive the
 * timer, the blinking dot and an automatic stop once the length limit is reached. Each note row
 * gets its status text, colour and retry link from voiceStatus, which maps status plus failReason
 * to a hint. mmss formats durations for both the live timer and the rows.
 */
package app.pelnotix.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.pelnotix.core.model.VoiceNote
import app.pelnotix.core.model.VoiceStatus

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 语音记录页。
 *  行 = 整理好的标题 + 正文预览 + 灰色日期时长；待整理/失败行下挂
 *  「再试一次」。录音中：红点呼吸 + 大号计时 + 「停下，整理成文字」。 */
@Composable
fun VoiceScreen(ui: TinyUi, back: () -> Unit, openNote: (String) -> Unit) {
    // Each value read through collectAsState recomposes the screen when TinyUi publishes a new
    // one, so the list, the recorder and the error line follow the flows with no manual refresh.
    val notes = ui.voiceNotes.collectAsState()
    val startedAt = ui.recordingSince.collectAsState()
    val error = ui.voiceError.collectAsState()
    // Recording state comes only from recordingSince being non-null, so clearing that flow is what
    // brings the start button back.
    val recording = startedAt.value != null

    // 进页面顺手补跑一次待整理的录音。
    LaunchedEffect(Unit) { withContext(Dispatchers.IO) { ui.retryPendingVoice() } }

    OnBack(recording) { ui.cancelRecording() }

    Column(
        Modifier
            .fillMaxSize()
            .dotPaper()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = 22.dp),
    ) {
        // While recording, the back link only cancels and keeps the user on this page; otherwise
        // it leaves through back.
        BackLink("返回") { if (recording) ui.cancelRecording() else back() }

        TitleText("语音记录", 28.sp, modifier = Modifier.padding(top = 6.dp))
        Body(
            "随口说，它帮你整理成文字。录音只用来整理，整理完就从手机上删掉。",
            12.sp, Ink.soft,
            modifier = Modifier.padding(bottom = 10.dp),
        )

        if (recording) {
            // The !! holds because recording was computed from this same State value being
            // non-null in this composition.
            Recorder(ui, startedAt.value!!)
        } else {
            InkButton("开始录音") { ui.startRecording() }
            // The error line shows only when not recording, and a message containing the
            // permission keyword gets an extra link to system settings.
            error.value?.let { msg ->
                Row(
                    Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Body(msg, 13.sp, color = Ink.redPen)
                    // 权限被拒时直接给设置入口。
                    if (msg.contains("权限")) {
                        TextLink("去设置", size = 13.sp) { ui.host.openSystemSettings() }
                    }
                }
            }
        }

        Rule(modifier = Modifier.padding(top = 14.dp))

        // With no notes, a hint and an example sentence appear above the empty LazyColumn, which
        // still takes the remaining height through weight(1f).
        if (notes.value.isEmpty()) {
            Hand(
                "还没有录过",
                20.sp,
                Ink.pencil,
                Modifier.padding(vertical = 16.dp),
            )
            Body(
                "试试说：“明天下午三点给老王打电话，顺便问问报告的事。”",
                13.sp, Ink.soft,
            )
        }

        LazyColumn(Modifier.weight(1f)) {
            // Keying items by id keeps each row tied to its note when the list changes, so rows
            // are moved rather than rebound to other notes.
            items(notes.value, key = { it.id }) { n ->
                NoteRow(ui, n) { openNote(n.id) }
            }
        }
    }
}

/** 红笔点 + 大计时；3 分钟到点自动停。 */
@Composable
private fun Recorder(ui: TinyUi, since: Long) {
    // Keyed on since, so a new recording starts its counter at zero instead of inheriting the last
    // one.
    val elapsed = remember(since) { mutableLongStateOf(0L) }
    // The effect restarts when since changes and is cancelled when Recorder leaves composition,
    // which ends the loop after stop or cancel.
    LaunchedEffect(since) {
        while (true) {
            // Elapsed time is recomputed from the clock each tick, so late ticks don't accumulate
            // drift; e.g. since = 1000 and today() = 62500 give 61500 ms, shown as 01:01.
            elapsed.value = ui.today() - since
            // VOICE_MAX_MS is 3 minutes. The loop stops the recording itself and breaks, so
            // stopRecording fires once per recording from here.
            if (elapsed.value >= VOICE_MAX_MS) {
                ui.stopRecording()
                break
            }
            delay(250)
        }
    }
    // 红点呼吸：按计时每 600ms 明灭一次。
    val bright = (elapsed.value / 600) % 2L == 0L
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(12.dp)
                    .background(if (bright) Ink.redPen else Ink.redPen.copy(alpha = 0.3f), CircleShape),
            )
            Num(mmss(elapsed.value), 56.sp, Ink.ink)
            Spacer(Modifier.width(4.dp))
            Hand("在听…", 20.sp, Ink.redPen, tilt = -2f)
        }
        Body("最长 3 分钟，说完点“停下”。", 12.sp, Ink.soft)
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            InkButton("停下，整理成文字", Modifier.weight(1f)) { ui.stopRecording() }
            TextLink("取消", size = 14.sp) { ui.cancelRecording() }
        }
    }
}

@Composable
private fun NoteRow(ui: TinyUi, n: VoiceNote, open: () -> Unit) {
    // hint is null only for DONE notes, which hides the whole status row below.
    val (hint, hintColor) = voiceStatus(n)
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = open)
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // An empty title falls back to one placeholder for DONE notes and another for pending
            // or failed ones; titles of notes that aren't DONE are drawn in pencil.
            Hand(
                n.title.ifEmpty { if (n.status == VoiceStatus.DONE) "（没有标题）" else "一段录音" },
                20.sp,
                if (n.status == VoiceStatus.DONE) Ink.ink else Ink.pencil,
                Modifier.weight(1f),
            )
            Body(
                "${monthNumber(n.recordedAt)}/${dayOfMonth(n.recordedAt)} ${hm(n.recordedAt)}" +
                    " · ${mmss(n.durationMs)}",
                12.sp, Ink.soft,
            )
        }
        if (n.note.isNotEmpty()) {
            Text(
                n.note,
                color = Ink.ink,
                fontSize = 14.sp,
                lineHeight = 21.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Retry appears for every FAILED note, but for PENDING only once failReason is set, so a
        // note still being processed with no reason shows its hint without a button.
        if (hint != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Body(hint, 13.sp, hintColor)
                // 待整理/失败行下挂「再试一次」。
                if (n.status == VoiceStatus.FAILED
                    || (n.status == VoiceStatus.PENDING && n.failReason != null)
                ) {
                    TextLink("再试一次", size = 13.sp) { ui.retryVoice(n.id) }
                }
            }
        }
    }
    DottedRule()
}

/** 行尾状态提示及其颜色。 */
fun voiceStatus(n: VoiceNote): Pair<String?, Color> =
    when (n.status) {
        // DONE yields a null hint; the colour is returned but unused by NoteRow in that case.
        VoiceStatus.DONE -> null to Ink.ink
        // For PENDING, null means still processing; quota and bad_response have their own texts;
        // any other reason starting with server_ gets the server text, and every remaining code,
        // including unknown ones, is shown as a network failure.
        VoiceStatus.PENDING -> when (n.failReason) {
            null -> "正在整理…" to Ink.pencil
            "quota" -> "今天的次数用完了，明天零点接着整理" to Ink.pencil
            "bad_response" -> "服务器回了看不懂的结果，稍后再试" to Ink.pencil
            else -> if ((n.failReason ?: "").startsWith("server_"))
                "服务器开小差了，稍后再试" to Ink.pencil
            else "没连上网，联网后再试" to Ink.pencil
        }
        // FAILED hints are all in red pen, unlike the pencil used for pending ones; reasons other
        // than too_large and no_audio get the generic text.
        VoiceStatus.FAILED -> when (n.failReason) {
            "too_large" -> "这段太长了，没法整理" to Ink.redPen
            "no_audio" -> "录音文件丢了，没法整理" to Ink.redPen
            else -> "没整理成" to Ink.redPen
        }
    }

fun mmss(ms: Long): String {
    // Negative input clamps to 0, so a clock behind since shows 00:00; 125000 ms gives 125 s,
    // shown as 02:05. Minutes aren't capped, so 6000 s shows as 100:00.
    val total = (ms / 1000).coerceAtLeast(0)
    return (total / 60).toString().padStart(2, '0') + ":" + (total % 60).toString().padStart(2, '0')
}
