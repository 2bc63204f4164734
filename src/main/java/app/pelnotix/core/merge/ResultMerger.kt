package app.pelnotix.core.merge

import app.pelnotix.core.model.Category
import app.pelnotix.core.model.EventAction
import app.pelnotix.core.model.EventStatus
import app.pelnotix.core.model.InboxReason
import app.pelnotix.core.model.LockableField
import app.pelnotix.core.model.Op
import app.pelnotix.core.model.TinyEvent
import kotlinx.datetime.LocalDateTime

/**
 * The anti-disaster rules, as pure code. The model only proposes; this decides
 * and NEVER lets the model overwrite a field the user touched (locked fields go to review).
 *
 * `isRejected` is supplied by the caller and answers whether a proposal fingerprint was rejected before.
 */
class ResultMerger(
    private val autoWriteConfidence: Double = 0.8,
    private val isRejected: (fingerprint: String) -> Boolean,
) {

    fun decide(actions: List<EventAction>, threadKey: String?, known: List<TinyEvent>): List<Decision> {
        val byId = known.associateBy { it.id }
        return actions.map { decideOne(it, threadKey, byId, known) }
    }

    private fun decideOne(
        a: EventAction,
        threadKey: String?,
        byId: Map<String, TinyEvent>,
        known: List<TinyEvent>,
    ): Decision {
        // An id pointing at a non-ACTIVE event is treated as no target, so the action falls
        // through to duplicate matching or creation.
        val target = a.targetId?.let { byId[it] }?.takeIf { it.status == EventStatus.ACTIVE }
        val planned = plan(a)

        // User already rejected this exact proposal → don't resurrect it.
        planned?.let {
            // Runs before the cancel branch, so a rejected fingerprint drops even a cancellation.
            // The fingerprint keys on local day and normalized title, not exact time, so one
            // rejection also suppresses a same-day retimed proposal in that thread.
            if (isRejected(fingerprint(threadKey, it.startAt, it.timezone, it.title))) {
                return Decision.Drop("rejected_before")
            }
        }

        // Cancellation never auto-applies — even at high confidence. Always confirm.
        if (a.op == Op.CANCEL) {
            if (target != null) return Decision.Review(InboxReason.CANCEL, a, target.id, "好像取消了，要划掉吗？")
            return Decision.Drop("cancel_without_target") // nothing exists to cancel → benign ignore
        }
        if (!a.userInvolved) return Decision.Review(InboxReason.NOT_INVOLVED, a, target?.id, "好像不是你参加的")
        // Null means a blocking missing field, an unparseable start, or a blank title.
        if (planned == null) return Decision.Review(InboxReason.MISSING, a, target?.id, missingNote(a))
        if (a.confidence < autoWriteConfidence) {
            return Decision.Review(InboxReason.LOW_CONFIDENCE, a, target?.id, "不太确定定了没")
        }

        // No usable target — fuzzy-match an existing event on same local day + normalized title.
        val matched = target ?: findDuplicate(planned, known)

        if (matched == null) return Decision.Create(planned)

        val changed = diff(matched, planned)
        if (changed.isEmpty()) return Decision.Drop("no_change")
        // TOUCH the SAME conflict field AND write where it's locked → ask the user, don't overwrite.
        // (Only the intersection matters — touching location does NOT block a time update.)
        val touched = changed intersect matched.lockedFields
        if (touched.isNotEmpty()) {
            return Decision.Review(InboxReason.CONFLICT, a, matched.id, conflictNote(matched, planned, touched))
        }
        return Decision.Update(matched, planned, changed)
    }

    fun plan(a: EventAction): Planned? {
        if (a.missing.any { it in BLOCKING_MISSING }) return null
        val startMs = a.start?.let { TimeParse.toEpochMs(it, a.timezone) } ?: return null
        val defaultEnd = startMs + (if (a.allDay) DAY else defaultDuration(a.category))
        // An end at or before the start is discarded. A MEETING starting 10:00 with no valid end
        // gets 11:00.
        val endMs = a.end?.let { TimeParse.toEpochMs(it, a.timezone) }?.takeIf { it > startMs } ?: defaultEnd
        // Returns from plan, not just the lambda, so a blank title yields no plan.
        val title = a.title.trim().ifEmpty { return null }
        return Planned(
            title = title,
            category = a.category,
            startAt = startMs,
            endAt = endMs,
            allDay = a.allDay,
            timezone = a.timezone,
            location = a.location?.trim()?.ifEmpty { null },
            people = a.people,
            evidence = a.evidence,
            confidence = a.confidence,
        )
    }

    private fun findDuplicate(p: Planned, known: List<TinyEvent>): TinyEvent? {
        val d = TimeParse.localDate(p.startAt, p.timezone)
        return known.firstOrNull { e ->
            e.status == EventStatus.ACTIVE &&
                TimeParse.localDate(e.startAt, e.timezone) == d &&
                normalizeTitle(e.title) == normalizeTitle(p.title)
        }
    }

    private fun diff(e: TinyEvent, p: Planned): Set<String> = buildSet {
        // Comparing normalized titles means a punctuation-only edit is not a change.
        if (normalizeTitle(e.title) != normalizeTitle(p.title)) add(LockableField.TITLE)
        if (e.startAt != p.startAt || e.endAt != p.endAt || e.allDay != p.allDay) add(LockableField.TIME)
        // Location and people only count when the proposal supplies them, so an omitted value
        // never clears stored data. People compare as sets, ignoring order and repeats.
        if (p.location != null && p.location != e.location) add(LockableField.LOCATION)
        if (p.people.isNotEmpty() && p.people.toSet() != e.people.toSet()) add(LockableField.PEOPLE)
    }

    private fun missingNote(a: EventAction): String = when {
        a.start == null || "date" in a.missing -> "没说哪天"
        "time" in a.missing -> "没说几点"
        else -> "还缺点信息"
    }

    /**
     * When both time and location are locked and changed, the time message wins.
     */
    private fun conflictNote(e: TinyEvent, p: Planned, fields: Set<String>): String = when {
        LockableField.TIME in fields -> "聊天里说的是 ${hm(TimeParse.localDateTime(p.startAt,p.timezone))}，你日历上是 ${hm(TimeParse.localDateTime(e.startAt,e.timezone))}，要改吗？"
        LockableField.LOCATION in fields -> "聊天里说在 ${p.location}，你改成了 ${e.location}，要改吗？"
        else -> "聊天里的内容和你改过的不一样，要改吗？"
    }

    private fun hm(ldt: LocalDateTime) =
        "${ldt.hour.toString().padStart(2,'0')}:${ldt.minute.toString().padStart(2,'0')}"

    companion object {
        const val DAY = 24 * 60 * 60 * 1000L
        // date/time are hard blocks: without a concrete start we can't make a valid calendar event.
        private val BLOCKING_MISSING = setOf("date", "time", "start")

        fun defaultDuration(c: Category): Long = when (c) {
            // 120 min is 7,200,000 ms; 60 min is 3,600,000 ms.
            Category.MEAL, Category.TRAVEL -> 120L * 60 * 1000
            Category.MEETING, Category.OTHER -> 60L * 60 * 1000
        }

        /** Conservative: whitespace + common punctuation removed, lowercased. */
        fun normalizeTitle(t: String): String {
            // Full-width Chinese punctuation is included, so "Lunch (Team)" and "lunch（team）" both
            // become "lunchteam".
            val stripped = t.filterNot { it.isWhitespace() || it in "，,。.！!？?·-—（）()" }
            return stripped.lowercase()
        }

        /**
         * A null threadKey becomes "-", so all thread-less proposals share one namespace.
         */
        fun fingerprint(threadKey: String?, startAt: Long, zone: String, title: String): String =
            "${threadKey ?: "-"}|${TimeParse.localDate(startAt, zone)}|${normalizeTitle(title)}"
    }
}
