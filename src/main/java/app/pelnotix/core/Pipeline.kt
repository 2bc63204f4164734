/*
 * Drives a screenshot from registration through OCR, thread resolution, a local relevance filter,
 * a per-conversation lock and the extraction request, then merges the returned actions into
 * calendar events while saving a trace of every stage. process wraps run so the trace is stored
 * even when run throws. run hands a successful response to apply, which records conversation
 * memory and turns each merge decision into a create, an update, an inbox entry or a drop. The
 * same create, update and reject paths also serve inbox acceptance and the Events interface, and
 * each writes the calendar before the store. syncWithCalendar works the other way, copying changes
 * made in the calendar into the store.
 */
package app.pelnotix.core

import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.Json

import app.pelnotix.core.analysis.ChatMessage
import app.pelnotix.core.analysis.Prefilter
import app.pelnotix.core.analysis.ResolvedThread
import app.pelnotix.core.analysis.ThreadResolver
import app.pelnotix.core.context.ContextRetriever
import app.pelnotix.core.merge.Decision
import app.pelnotix.core.merge.Planned
import app.pelnotix.core.merge.ResultMerger
import app.pelnotix.core.merge.TimeParse
import app.pelnotix.core.model.Category
import app.pelnotix.core.model.EventSnapshot
import app.pelnotix.core.model.EventStatus
import app.pelnotix.core.model.ExtractRequest
import app.pelnotix.core.model.ExtractResponse
import app.pelnotix.core.model.HistoryEntry
import app.pelnotix.core.model.InboxReason
import app.pelnotix.core.model.LockableField
import app.pelnotix.core.model.ScreenshotSource
import app.pelnotix.core.model.ScreenshotStatus
import app.pelnotix.core.model.TinyEvent
import app.pelnotix.core.model.TraceBuilder
import app.pelnotix.core.model.TraceStage
import app.pelnotix.core.net.ExtractResult
import app.pelnotix.core.net.Extractor
import app.pelnotix.core.ocr.ChatApp
import app.pelnotix.core.ocr.OcrEngine
import app.pelnotix.core.platform.Alarm
import app.pelnotix.core.platform.CalendarGateway
import app.pelnotix.core.platform.ImagePrep
import app.pelnotix.core.platform.Notifier
import app.pelnotix.core.store.Clock
import app.pelnotix.core.store.ScreenshotRecord
import app.pelnotix.core.store.Store
import app.pelnotix.core.store.ThreadRecord
import app.pelnotix.core.store.newId
import java.util.concurrent.CancellationException

/**
 * Renders the model response for the trace; with encodeDefaults and explicitNulls off, fields left
 * at their default or null are omitted.
 */
val prettyJson = Json { prettyPrint = true; encodeDefaults = false; explicitNulls = false }

/**
 * Steps back one value in the epoch-day count, so month and year boundaries are handled by
 * LocalDate itself; alarmsFor uses it to find the evening before a trip.
 */
fun LocalDate.minusOneDay(): LocalDate =
    LocalDate.fromEpochDays(toEpochDays() - 1)

/**
 * Takes one screenshot from registration through OCR, the model and the calendar.
 */
class Pipeline(
    private val store: Store,
    private val ocr: OcrEngine,
    private val images: ImagePrep,
    private val extractor: Extractor,
    private val context: ContextRetriever,
    private val calendar: CalendarGateway,
    private val notifier: Notifier,
    private val clock: Clock,
    private val deviceId: String,
    private val zone: String = "Asia/Shanghai",
    private val maxRetries: Int = 3,
    /** Named in the trace as the sender of the model request; empty to omit. */
    private val processLabel: String = "",
) : Events {

    // Decides what each returned action becomes, asking the store whether a fingerprint was
    // rejected; reject, dismissInbox and syncWithCalendar record those fingerprints.
    private val merger = ResultMerger { fingerprint -> store.isRejected(fingerprint) }
    // One id per Pipeline instance, passed as the owner to both tryLock and unlock; another
    // instance gets a different id.
    private val owner = newId()

    /** Stage one: records a newly taken screenshot. */
    fun register(assetId: String, source: ScreenshotSource, takenAt: Long): ScreenshotRecord? =
        store.addScreenshot(assetId, source, takenAt)

    /**
     * Stage two: reads, filters and extracts events from a registered screenshot.
     * [force] skips the local relevance filter.
     */
    suspend fun process(id: String, imagePath: String, force: Boolean = false): Outcome {
        // Every step is recorded and saved with the screenshot, whether or not it succeeds.
        val trace = TraceBuilder { clock.nowMs() }
        // Because of try/finally, the trace is appended on normal returns, on thrown errors and on
        // cancellation alike; run itself never stores the trace.
        return try {
            run(id, imagePath, force, trace)
        } finally {
            store.appendTrace(id, trace.steps)
        }
    }

    private suspend fun run(
        id: String,
        imagePath: String,
        force: Boolean,
        trace: TraceBuilder,
    ): Outcome {
        // An unknown id fails here without changing any status or retry count.
        val shot = store.screenshot(id) ?: return Outcome.Failed("unknown_screenshot")
        // From here on, each return below replaces PROCESSING with its own status.
        store.setStatus(id, ScreenshotStatus.PROCESSING)

        // Cancellation is rethrown so the coroutine stops instead of counting as an OCR failure.
        // Any other exception calls fail with retryable false, so the screenshot goes straight to
        // FAILED.
        val ocrResult = try {
            ocr.recognize(imagePath)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            trace.add(TraceStage.OCR, "没能读出文字：" + (e.message ?: e::class.simpleName))
            return fail(shot, "ocr", retryable = false, trace)
        }
        trace.add(
            TraceStage.OCR,
            "读出 ${ocrResult.lines.size} 行文字；" +
                "从气泡颜色看是：" + appName(ocrResult.appHint),
            ocrResult.fullText,
        )

        val raw = ThreadResolver.resolve(ocrResult)
        // If the app could not be told, reuse the only known conversation with the same title.
        val thread = if (raw != null && raw.app == ChatApp.UNKNOWN) {
            // With zero or several stored threads sharing the title, raw stays unchanged. With
            // exactly one, its key and app are taken, and an app key that matches no ChatApp entry
            // becomes UNKNOWN.
            store.threadsByTitle(raw.title).singleOrNull()?.let { row ->
                raw.copy(key = row.key, app = ChatApp.entries.find { it.key == row.app } ?: ChatApp.UNKNOWN)
            } ?: raw
        } else raw
        trace.add(
            TraceStage.THREAD,
            when {
                thread == null -> "顶部没有居中的标题，认不出对话名"
                // A key that differs from raw's can only come from the title fallback above, which
                // is how the trace tells that case apart.
                thread.key != raw?.key -> "顶部标题「${thread.title}」；看不出是哪个 App，沿用已有的同名对话 ${thread.key}"
                else -> "顶部标题「${thread.title}」→ 对话 ${thread.key}"
            },
        )

        // A failed thumbnail does not stop processing.
        store.setAnalysis(
            id,
            ocrResult.fullText,
            thread?.key,
            runCatching { images.thumbnail(imagePath, id) }.getOrNull(),
        )

        // The verdict is computed even when forced, so the trace can still show what the filter
        // would have said.
        val verdict = Prefilter.judge(ocrResult)
        if (!force && !verdict.relevant) {
            trace.add(TraceStage.PREFILTER, "判断跟日程无关（" + prefilterReason(verdict.reason) + "），不上传")
            store.setStatus(id, ScreenshotStatus.SKIPPED)
            return Outcome.Skipped
        }
        trace.add(
            TraceStage.PREFILTER,
            when {
                force && !verdict.relevant ->
                    "本来判断无关（" + prefilterReason(verdict.reason) + "），你点了“这张有日程”，强制识别"
                else -> "可能有日程（" + prefilterReason(verdict.reason) + "），上传识别"
            },
        )

        // One screenshot per conversation at a time.
        val lockScope = "thread:" + (thread?.key ?: "-")
        // Screenshots with no thread all share the scope thread:-, so they also wait for each
        // other. A busy screenshot is set to QUEUED without using up a retry; tryLock is given
        // LOCK_TTL, which is 90 seconds.
        if (!store.tryLock(lockScope, owner, LOCK_TTL)) {
            trace.add(TraceStage.MODEL, "同一段对话有别的截图正在处理，排队")
            store.setStatus(id, ScreenshotStatus.QUEUED, "busy")
            return Outcome.Busy
        }

        // Everything from here runs under the lock, and the finally block below releases it on
        // every exit, including the returns from the when.
        try {
            val messages = ThreadResolver.messages(ocrResult)
            // The screenshot counts as chat when the app was recognised, or when the messages come
            // from exactly two distinct sides; text from one side only does not count.
            val hasChat = ocrResult.appHint != ChatApp.UNKNOWN ||
                messages.map { it.side }.distinct().size == 2
            // The bundle feeds both the trace and the request, and its knownEvents are passed on
            // to apply for merging.
            val bundle = context.retrieve(thread?.key, ocrResult.fullText, hasChat)
            trace.add(
                TraceStage.CONTEXT,
                buildList {
                    addAll(bundle.notes)
                    add(if (hasChat) "看起来是聊天（${messages.size} 条消息）" else "看起来不是聊天截图")
                    add("带上 ${bundle.events.size} 条已有日程" +
                        if (bundle.contacts.isNotEmpty()) "、${bundle.contacts.size} 个联系人" else "")
                }.joinToString("；"),
                buildString {
                    bundle.thread?.let {
                        appendLine("对话：" + it.key)
                        appendLine("摘要：" + it.summary)
                        appendLine("最近 ${it.recentLines.size} 句原文")
                    }
                    bundle.events.forEach { e ->
                        appendLine("日程 " + e.id.take(8) + "：" + e.start + " " + e.title)
                    }
                    bundle.contacts.forEach { appendLine("联系人：" + it.alias + " → " + it.name) }
                }.takeIf { it.isNotBlank() },
            )

            // The request carries the image and the OCR text together with the retrieved context.
            val encoded = images.encode(imagePath)
            val request = ExtractRequest(
                deviceId,
                encoded.main,
                encoded.parts,
                ocrResult.fullText,
                TimeParse.iso(shot.takenAt, zone),
                bundle.thread,
                bundle.contacts,
                bundle.events,
            )
            val requestedAt = clock.nowMs()
            val result = extractor.extract(request)
            // Integer division keeps tenths, then converts back to seconds: 2345 ms gives 23, then
            // 2.3 秒. The remainder is truncated, not rounded.
            val elapsed = "${(clock.nowMs() - requestedAt) / 100 / 10.0} 秒"
            val who = if (processLabel.isEmpty()) "" else "，由" + processLabel + "发出"
            return when (result) {
                is ExtractResult.QuotaExceeded -> {
                    // This branch does not call fail, so waiting for the quota to reset never uses
                    // up retries.
                    trace.add(TraceStage.MODEL, "今天的额度用完了（" + elapsed + "），明天 " + (result.resetsAt ?: "零点") + " 后重试")
                    // Stays queued until the quota resets.
                    store.setStatus(id, ScreenshotStatus.QUEUED, "quota")
                    Outcome.Waiting("quota")
                }
                is ExtractResult.Failed -> {
                    trace.add(TraceStage.MODEL, "失败（" + elapsed + who + "）：" + result.reason +
                        if (result.retryable) "，稍后重试" else "，不再重试")
                    // fail handles the retry count and chooses between QUEUED and FAILED.
                    fail(shot, result.reason, result.retryable, trace)
                }
                is ExtractResult.Ok -> {
                    trace.add(
                        TraceStage.MODEL,
                        "成功，用时 " + elapsed + who + (result.model?.let { "，模型 $it" } ?: ""),
                    )
                    trace.add(
                        TraceStage.RESPONSE,
                        "类型 " + result.response.kind + "，" + result.response.actions.size + " 个动作",
                        prettyJson.encodeToString(ExtractResponse.serializer(), result.response),
                    )
                    // Usage is counted only after a successful response, against the local date in
                    // zone at the moment of counting.
                    store.incrementUsage(TimeParse.localDate(clock.nowMs(), zone))
                    apply(shot, thread, messages, bundle.knownEvents, result.response, trace)
                }
            }
        } finally {
            store.unlock(lockScope, owner)
        }
    }

    // shot is the record read at the start of run, so retryCount is the count before this call's
    // increment. With maxRetries 3 and retryCount 2, 2 + 1 >= 3 and the screenshot becomes FAILED;
    // with retryCount 0 it stays QUEUED with the reason. Only an exhausted failure adds a trace
    // line and returns Failed; otherwise the result is Waiting.
    private fun fail(
        shot: ScreenshotRecord,
        reason: String,
        retryable: Boolean,
        trace: TraceBuilder? = null,
    ): Outcome {
        store.incrementRetry(shot.id)
        val exhausted = !retryable || shot.retryCount + 1 >= maxRetries
        store.setStatus(
            shot.id,
            if (exhausted) ScreenshotStatus.FAILED else ScreenshotStatus.QUEUED,
            reason,
        )
        if (exhausted && trace != null) {
            trace.add(TraceStage.DECISION, "放弃（已试 ${shot.retryCount + 1} 次）")
        }
        return if (exhausted) Outcome.Failed(reason) else Outcome.Waiting(reason)
    }

    private fun appName(a: ChatApp): String = when (a) {
        ChatApp.WECHAT -> "微信"
        ChatApp.IMESSAGE -> "iMessage"
        ChatApp.DINGTALK -> "钉钉"
        ChatApp.FEISHU -> "飞书"
        ChatApp.UNKNOWN -> "看不出"
    }

    // Maps the filter's reason codes to trace text; any code not listed falls to the generic text
    // about no date, time or plan words.
    private fun prefilterReason(r: String): String = when (r) {
        "has_date" -> "提到了日期"
        "has_time" -> "提到了时间"
        "plan_word" -> "有约会相关的词"
        "strong_keyword" -> "有航班、会议这类关键词"
        "payment_or_code" -> "是付款码、验证码这类页面"
        "too_little_text" -> "文字太少"
        "no_text" -> "没有文字"
        else -> "没有日期、时间或约会相关的词"
    }

    private fun reviewReason(r: InboxReason): String = when (r) {
        InboxReason.MISSING -> "缺日期或时间"
        InboxReason.LOW_CONFIDENCE -> "置信度低于 0.8"
        InboxReason.CANCEL -> "取消要你确认"
        InboxReason.CONFLICT -> "和你手动改过的内容冲突"
        InboxReason.NOT_INVOLVED -> "模型认为你本人不参加"
    }

    // Codes not listed are shown as they are, and fieldName below does the same for unknown field
    // names.
    private fun dropReason(w: String): String = when (w) {
        "cancel_without_target" -> "要取消的日程找不到"
        "no_change" -> "和已有日程完全一样"
        "rejected_before" -> "你以前划掉过同一件事"
        else -> w
    }

    private fun fieldName(f: String): String = when (f) {
        LockableField.TIME -> "时间"
        LockableField.TITLE -> "标题"
        LockableField.LOCATION -> "地点"
        LockableField.PEOPLE -> "参与人"
        else -> f
    }

    // Records conversation memory for chat screenshots, then walks the merger's decisions in
    // order. Creates and updates are committed immediately and reviews go into the inbox. Status
    // and badge are set once, at the end.
    private suspend fun apply(
        shot: ScreenshotRecord,
        thread: ResolvedThread?,
        messages: List<ChatMessage>,
        knownEvents: List<TinyEvent>,
        response: ExtractResponse,
        trace: TraceBuilder,
    ): Outcome {
        // The title comes from the model, falling back to the one read on screen;
        // the app read on screen wins over the model's.
        val rawTitle = response.thread?.title?.trim()?.takeIf { it.isNotEmpty() }
        val title = rawTitle ?: thread?.title
        // App precedence: a recognised on-screen app first, then the model's value if it is
        // non-blank and not unknown, then the on-screen key even when it is UNKNOWN, and finally
        // the literal unknown. A screen read as UNKNOWN while the model names an app therefore
        // yields the model's key.
        val app = thread?.app?.takeUnless { it == ChatApp.UNKNOWN }?.key
            ?: response.thread?.app?.takeIf { it.isNotBlank() && it != "unknown" }
            ?: thread?.app?.key ?: "unknown"
        // A blank kind falls back to whether a thread was read on screen; any other kind besides
        // chat turns memory off.
        val isChat = response.kind == "chat" || (response.kind.isBlank() && thread != null)

        var storeThread: ThreadRecord? = null
        // Memory needs both a chat and a title; when either is missing, nothing about the
        // conversation is stored.
        if (isChat && title != null) {
            val memoryKey = "$app:$title"
            // Looked up first by the app:title key about to be written, then by the key resolved
            // on screen, so an existing summary can be found under either key.
            val existing = store.thread(memoryKey) ?: thread?.key?.let { store.thread(it) }
            // Without a usable new summary, the stored one is kept.
            val freshSummary = response.thread?.summary?.trim()?.takeIf { it.isNotEmpty() && it.length <= 300 }
            val summary = freshSummary ?: existing?.summary ?: ""
            trace.add(
                TraceStage.MEMORY,
                (if (existing == null) "新建对话 " else "更新对话 ") + memoryKey +
                    if (freshSummary == null) "，摘要沿用旧的" else "，摘要已更新",
                summary,
            )
            storeThread = store.upsertThread(memoryKey, app, title, summary)
            // Adds this screenshot's messages as side-and-text pairs, passing KEEP_LINES (30) as
            // the per-conversation limit.
            store.addLines(storeThread.id, messages.map { it.side to it.text }, KEEP_LINES)
            // Indexed by the title plus the summary returned by upsertThread.
            store.index("thread", storeThread.id, title + " " + storeThread.summary)
        }
        if (storeThread == null) {
            trace.add(
                TraceStage.MEMORY,
                when {
                    !isChat -> "不是聊天截图（" + response.kind + "），不记对话"
                    else -> "没有对话名，不记对话"
                },
            )
        }

        var outcome: Outcome = Outcome.NothingFound
        var reviewed = false
        // decide gets the stored thread key, or null when no memory was written, together with the
        // events retrieved as context.
        val decisions = merger.decide(response.actions, storeThread?.key, knownEvents)
        if (decisions.isEmpty()) trace.add(TraceStage.DECISION, "模型没找到日程，什么也不做")
        decisions.forEachIndexed { i, decision ->
            val what = response.actions[i].title.ifEmpty { "动作 " + (i + 1) }
            val next: Outcome? = when (decision) {
                is Decision.Create -> create(decision.planned, storeThread?.id, shot.id).also {
                    trace.add(TraceStage.DECISION, "「" + what + "」写进日历（置信度 " + decision.planned.confidence + "）")
                }
                is Decision.Update -> update(decision.target, decision.planned, "从新截图看到改动").also {
                    trace.add(TraceStage.DECISION, "「" + what + "」更新已有日程" +
                        "（改了：" + decision.changed.joinToString("、") { fieldName(it) } + "）")
                }
                is Decision.Review -> {
                    // A single review is enough for the screenshot to end as NEEDS_REVIEW, even
                    // when other decisions were committed.
                    reviewed = true
                    store.addInbox(
                        decision.targetId,
                        shot.id,
                        decision.reason,
                        decision.action,
                        decision.note,
                        INBOX_TTL,
                    )
                    trace.add(TraceStage.DECISION, "「" + what + "」放进收纳袋：" + decision.note +
                        "（" + reviewReason(decision.reason) + "）")
                    Outcome.Review(decision.note)
                }
                is Decision.Drop -> {
                    trace.add(TraceStage.DECISION, "「" + what + "」丢弃：" + dropReason(decision.why))
                    null
                }
            }
            // The first decision that produced an outcome is the one reported.
            if (next != null && outcome == Outcome.NothingFound) outcome = next
        }

        store.setStatus(shot.id, if (reviewed) ScreenshotStatus.NEEDS_REVIEW else ScreenshotStatus.DONE)
        // The badge is refreshed from the open inbox count on every run that reaches this point,
        // whether or not this screenshot added entries.
        notifier.setBadge(store.openInbox().size)
        return outcome
    }

    // ----- Committing -----------------------------------------------------

    /** Short text for notifications: date, weekday, time unless all-day, and title. */
    private fun summaryText(e: TinyEvent): String {
        val at = TimeParse.localDateTime(e.startAt, e.timezone)
        val days = "一二三四五六日"
        val time = if (e.allDay) "" else " " + hourMinute(e.startAt, e.timezone)
        // Month ordinals are zero-based, hence the + 1. kotlinx DayOfWeek starts at Monday, so its
        // ordinal indexes the Monday-first characters, with Sunday as the seventh.
        return "${at.month.ordinal + 1}月${at.day}日 周${days[at.dayOfWeek.ordinal]}$time ${e.title}"
    }

    private fun hourMinute(epochMs: Long, tz: String): String {
        val at = TimeParse.localDateTime(epochMs, tz)
        // Zero-padded 24-hour form; for example, 9:05 becomes 09:05.
        return at.hour.toString().padStart(2, '0') + ":" + at.minute.toString().padStart(2, '0')
    }

    private fun monthDay(epochMs: Long, tz: String): String {
        val at = TimeParse.localDateTime(epochMs, tz)
        // Month and day without padding, such as 3/5 for the fifth of March.
        return "${at.month.ordinal + 1}/${at.day}"
    }

    /** The sentence the history and the notification use, chosen from what actually moved. */
    private fun describeChange(old: TinyEvent, planned: Planned): String = when {
        // Checks run in order and only the first match is reported: a different local date beats a
        // same-day time change, which beats a new location. For example, 09:00 moved to 10:30 on
        // the same day gives 09:00 → 10:30. Each side uses its own timezone, and a change to the
        // end time or title alone falls to the generic text.
        TimeParse.localDate(old.startAt, old.timezone) !=
            TimeParse.localDate(planned.startAt, planned.timezone) ->
            monthDay(old.startAt, old.timezone) + " → " + monthDay(planned.startAt, planned.timezone)
        old.startAt != planned.startAt ->
            hourMinute(old.startAt, old.timezone) + " → " + hourMinute(planned.startAt, planned.timezone)
        planned.location != null && planned.location != old.location -> "地点改为 " + planned.location
        else -> "内容有更新"
    }

    /**
     * Create a calendar event and write it into the store. Used by the pipeline
     * and when an inbox entry is accepted.
     */
    suspend fun create(p: Planned, threadId: String?, screenshotId: String, history: String = "从截图记下"): Outcome {
        val now = clock.nowMs()
        // The calendar entry is created before the store row, and its id is kept on the event. The
        // event starts ACTIVE and unlocked, with no snapshot and a single history entry.
        val calendarId = calendar.create(p, alarmsFor(p), notesFor(p))
        val event = TinyEvent(
            newId(),
            calendarId,
            threadId,
            screenshotId,
            p.title,
            p.category,
            p.startAt,
            p.endAt,
            p.allDay,
            p.timezone,
            p.location,
            p.people,
            p.evidence,
            p.confidence,
            EventStatus.ACTIVE,
            emptySet(),
            null,
            listOf(HistoryEntry(now, history)),
            now,
            now,
        )
        store.insertEvent(event)
        // Indexed by title, location and people joined with spaces; a missing location contributes
        // an empty part.
        store.index("event", event.id, event.title + " " + (event.location ?: "") + " " + event.people.joinToString(" "))
        val summary = summaryText(event)
        notifier.eventAdded(event.id, "已记下：" + summary)
        return Outcome.Added(event.id, summary)
    }

    /** Update a calendar event and write it into the store. */
    suspend fun update(
        target: TinyEvent,
        p: Planned,
        why: String,
        lock: Set<String> = emptySet(),
    ): Outcome {
        // Keeps the pre-update values so revert can undo this change. Each update replaces the
        // previous snapshot, so only one step can be undone.
        val snapshot = EventSnapshot(
            title = target.title,
            startAt = target.startAt,
            endAt = target.endAt,
            allDay = target.allDay,
            location = target.location,
            people = target.people,
        )
        // Computed from target before its values are overwritten.
        val changed = describeChange(target, p)
        // Location, people and evidence keep their old values when the plan leaves them null or
        // empty, so an update cannot clear them; locks are only added here, never removed.
        val updated = target.copy(
            title = p.title,
            category = p.category,
            startAt = p.startAt,
            endAt = p.endAt,
            allDay = p.allDay,
            timezone = p.timezone,
            location = p.location ?: target.location,
            people = p.people.ifEmpty { target.people },
            evidence = p.evidence.ifEmpty { target.evidence },
            confidence = p.confidence,
            lockedFields = target.lockedFields + lock,
            snapshot = snapshot,
            history = target.history + HistoryEntry(clock.nowMs(), "$why：$changed"),
        )
        // A calendar entry that can no longer be updated is created again.
        val calendarId = updated.calendarId?.takeIf { calendar.update(it, p, alarmsFor(p), notesFor(p)) }
            ?: calendar.create(p, alarmsFor(p), notesFor(p))
        // Saved with whichever calendar id is current: the old one when the update succeeded, or
        // the new one otherwise. A target without a calendarId always gets a fresh entry.
        store.updateEvent(updated.copy(calendarId = calendarId))
        val summary = summaryText(updated)
        notifier.eventAdded(updated.id, "已改：" + summary + "（" + changed + "）")
        return Outcome.Updated(updated.id, summary)
    }

    /**
     * Removes the event from the calendar and marks it with [status] in the store.
     */
    suspend fun reject(eventId: String, status: EventStatus = EventStatus.REJECTED) {
        // A missing event is ignored; otherwise the calendar entry is deleted before the store is
        // updated.
        val event = store.event(eventId) ?: return
        event.calendarId?.let { calendar.delete(it) }
        val updated = event.copy(
            status = status,
            history = event.history + HistoryEntry(clock.nowMs(), "划掉了"),
        )
        store.updateEvent(updated)
        // Remember the refusal so the model's next screenshot does not bring it back.
        val cancelKey = event.threadId?.let { store.threadById(it)?.key }
        // The fingerprint uses the thread's key rather than its id, plus the start, timezone and
        // title, built the same way as in dismissInbox and syncWithCalendar; with no thread, the
        // key is null.
        store.reject(ResultMerger.fingerprint(cancelKey, event.startAt, event.timezone, event.title))
    }

    /**
     * Restores the event to its state before the last automatic change and locks its time.
     */
    suspend fun revert(eventId: String) {
        val event = store.event(eventId) ?: return
        // Nothing happens without a snapshot, and clearing it below makes a second revert in a row
        // do nothing.
        val before = event.snapshot ?: return
        // Category, timezone, evidence and confidence are not held in the snapshot, so the current
        // values are kept.
        val asPlanned = Planned(
            title = before.title,
            category = event.category,
            startAt = before.startAt,
            endAt = before.endAt,
            allDay = before.allDay,
            timezone = event.timezone,
            location = before.location,
            people = before.people,
            evidence = event.evidence,
            confidence = event.confidence,
        )
        // The store below is written whether or not this calendar update succeeds.
        event.calendarId?.let { calendar.update(it, asPlanned, alarmsFor(asPlanned), notesFor(asPlanned)) }
        // Besides restoring the values, TIME is added to the locked fields.
        store.updateEvent(
            event.copy(
                title = before.title,
                startAt = before.startAt,
                endAt = before.endAt,
                allDay = before.allDay,
                location = before.location,
                people = before.people,
                lockedFields = event.lockedFields + LockableField.TIME,
                snapshot = null,
                history = event.history + HistoryEntry(clock.nowMs(), "恢复到改动前"),
            ),
        )
    }

    /**
     * Accepts an inbox entry: a cancellation cancels the event, anything else
     * updates the existing event or creates a new one. [startAt] replaces the
     * suggested start time.
     */
    suspend fun acceptInbox(inboxId: String, startAt: Long? = null): Outcome {
        // The entry is resolved before any action runs, so it stays closed even when planning
        // below returns Review.
        val entry = store.inbox(inboxId) ?: return Outcome.Failed("unknown_inbox")
        store.resolveInbox(inboxId)
        val event = entry.eventId?.let { store.event(it) }
        val outcome = when (entry.reason) {
            InboxReason.CANCEL -> {
                // A cancel whose event no longer exists only closes the entry and returns
                // NothingFound.
                if (event != null) reject(event.id, EventStatus.CANCELLED)
                Outcome.NothingFound
            }
            else -> {
                // When the user picks a start such as 15:00, it becomes that instant in the
                // action's own timezone.
                val action = if (startAt != null) {
                    // A start chosen by the user drops the suggested end time, the evidence tied to
                    // the old time and what was marked missing.
                    entry.action.copy(
                        start = TimeParse.iso(startAt, entry.action.timezone),
                        end = null,
                        evidence = emptyList(),
                        missing = emptyList(),
                    )
                } else entry.action
                // Confirmed by the user, so full confidence.
                val planned = merger.plan(action.copy(confidence = 1.0))
                    ?: return Outcome.Review("还缺时间")
                // If plan returned null, the function has already returned Review, before the
                // badge refresh. Otherwise an existing event is updated with no extra locks, or a
                // new event is created with no thread.
                when {
                    event != null -> update(event, planned, "你确认了改动")
                    else -> create(planned, null, entry.screenshotId, "你确认后记下")
                }
            }
        }
        notifier.setBadge(store.openInbox().size)
        return outcome
    }

    // Here the fingerprint comes from the planned action and the screenshot's thread key. If the
    // action cannot be planned, nothing is recorded as rejected, but the entry still closes.
    fun dismissInbox(inboxId: String) {
        val entry = store.inbox(inboxId) ?: return
        store.resolveInbox(inboxId)
        // A dismissed entry is remembered as rejected by its fingerprint.
        merger.plan(entry.action)?.let { planned ->
            val dismissKey = store.screenshot(entry.screenshotId)?.threadKey
            store.reject(ResultMerger.fingerprint(dismissKey, planned.startAt, planned.timezone, planned.title))
        }
        notifier.setBadge(store.openInbox().size)
    }

    /**
     * Reconciles the stored events with the calendar: events deleted there are
     * rejected, and fields changed there are taken over and locked.
     */
    suspend fun syncWithCalendar() {
        // Without calendar access the whole sync is skipped.
        if (!calendar.hasAccess()) return
        store.activeEventsWithCalendarId().forEach { event ->
            val calendarEntry = calendar.fetch(event.calendarId!!)
            // A null fetch is treated as a deletion: the event becomes REJECTED and its
            // fingerprint is recorded, and no calendar call is made because the entry is gone.
            if (calendarEntry == null) {
                // Deleted in the calendar app.
                val threadKey = event.threadId?.let { store.threadById(it)?.key }
                store.updateEvent(
                    event.copy(
                        status = EventStatus.REJECTED,
                        history = event.history + HistoryEntry(clock.nowMs(), "你在日历里删掉了"),
                    ),
                )
                store.reject(ResultMerger.fingerprint(threadKey, event.startAt, event.timezone, event.title))
            } else {
                // Only the title, the time (start, end or all-day flag) and the location are
                // compared, and null and empty locations count as equal. People are not compared.
                val moved = buildSet {
                    if (calendarEntry.title != event.title) add(LockableField.TITLE)
                    if (calendarEntry.startAt != event.startAt || calendarEntry.endAt != event.endAt || calendarEntry.allDay != event.allDay) add(LockableField.TIME)
                    if ((calendarEntry.location ?: "") != (event.location ?: "")) add(LockableField.LOCATION)
                }
                if (moved.isNotEmpty()) {
                    // Calendar values overwrite the stored ones and the moved fields join the
                    // locks; an unchanged event is not written.
                    store.updateEvent(
                        event.copy(
                            title = calendarEntry.title,
                            startAt = calendarEntry.startAt,
                            endAt = calendarEntry.endAt,
                            allDay = calendarEntry.allDay,
                            location = calendarEntry.location,
                            lockedFields = event.lockedFields + moved,
                            history = event.history + HistoryEntry(clock.nowMs(), "你在日历里改过"),
                        ),
                    )
                }
            }
        }
    }

    // create always returns Added, so the cast holds. The entry id is passed as the screenshot id,
    // and the event gets no thread.
    override suspend fun createEvent(p: Planned, entryId: String, history: String): String =
        (create(p, null, entryId, history) as Outcome.Added).eventId

    override suspend fun updateEvent(target: TinyEvent, p: Planned, why: String) {
        update(target, p, why)
    }

    // Goes through reject with CANCELLED, so the calendar entry is deleted and the fingerprint
    // recorded as well.
    override suspend fun cancelEvent(eventId: String) {
        reject(eventId, EventStatus.CANCELLED)
    }

    // Alarms are fixed per category: MEETING 15 minutes before, MEAL and OTHER 60 minutes before.
    private fun alarmsFor(planned: Planned): List<Alarm> = when (planned.category) {
        Category.MEETING -> listOf(Alarm.Before(15))
        Category.TRAVEL -> {
            // Three hours before, plus an alarm at 20:00 the evening before.
            val day = TimeParse.localDateTime(planned.startAt, planned.timezone).date
            val dayBefore = day.minusOneDay()
            // The evening alarm is 20:00 local on the previous date, so a 07:00 departure gets
            // alarms at 04:00 and at 20:00 the evening before. If toEpochMs returns null, only the
            // 180-minute alarm remains.
            val atEight = TimeParse.toEpochMs("${dayBefore}T20:00", planned.timezone)
            listOf<Alarm>(Alarm.Before(180)) + listOfNotNull(atEight?.let { Alarm.At(it) })
        }
        Category.MEAL, Category.OTHER -> listOf(Alarm.Before(60))
    }

    // Evidence items are joined with slashes on one line above the fixed closing text; without
    // evidence, only that closing text is written.
    private fun notesFor(planned: Planned): String = buildString {
        if (planned.evidence.isNotEmpty()) {
            append("依据：").append(planned.evidence.joinToString(" / ")).append('\n')
        }
        append("由 PelnoTix 从截图记下")
    }

    // LINE_RETENTION is 14 × 86,400,000 ms and INBOX_TTL is 7 × 86,400,000 ms; LOCK_TTL is 90
    // seconds.
    companion object {
        /** How long an inbox entry stays open: seven days. */
        const val INBOX_TTL = 604_800_000L

        /** Chat lines kept per conversation. */
        const val KEEP_LINES = 30

        /** Fourteen days. */
        const val LINE_RETENTION = 1_209_600_000L

        /** How long a conversation lock is held. */
        const val LOCK_TTL = 90_000L
    }
}
