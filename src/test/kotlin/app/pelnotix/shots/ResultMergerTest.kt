/*
 * Checks ResultMerger.decide, which turns each model action for a thread into Create, Update,
 * Review or Drop against the known events, and plan, which turns an action into start and end
 * times. The merger asks a predicate whether a fingerprint was rejected, and that predicate is
 * backed by a set the tests fill. action() and event() build a complete, confident, involved meal
 * action and a matching known event at 19:00 Shanghai time, and each test changes one field.
 */
package app.pelnotix.shots

import app.pelnotix.core.merge.Decision
import app.pelnotix.core.merge.ResultMerger
import app.pelnotix.core.merge.TimeParse
import app.pelnotix.core.model.Category
import app.pelnotix.core.model.EventAction
import app.pelnotix.core.model.EventStatus
import app.pelnotix.core.model.InboxReason
import app.pelnotix.core.model.Op
import app.pelnotix.core.model.TinyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ResultMergerTest {
    /**
     * Fingerprints the merger's predicate treats as rejected; empty unless a test adds one.
     */
    private val rejected = mutableSetOf<String>()
    private val merger = ResultMerger { it in rejected }
    private val zone = "Asia/Shanghai"

    /**
     * Defaults: confidence 0.9, user involved, nothing missing, no target.
     */
    private fun action(
        title: String = "一起吃火锅", start: String? = "2030-03-05T19:00", confidence: Double = 0.9,
        op: Op = Op.CREATE, target: String? = null, missing: List<String> = emptyList(), involved: Boolean = true,
        location: String? = null,
    ) = EventAction(op, target, title, Category.MEAL, start, null, false, zone, location, emptyList(), involved,
        listOf("明天晚上七点一起吃火锅"), confidence, missing)

    private fun event(
        title: String = "一起吃火锅", start: String = "2030-03-05T19:00", locked: Set<String> = emptySet(),
        status: EventStatus = EventStatus.ACTIVE, location: String? = null,
    ): TinyEvent {
        // The known event has id e1 and lasts two hours from its start.
        val at = TimeParse.toEpochMs(start, zone)!!
        return TinyEvent("e1", "1", null, null, title, Category.MEAL, at, at + 2 * 3_600_000L, false, zone, location,
            emptyList(), emptyList(), 0.9, status, locked, null, emptyList(), 0L, 0L)
    }

    /**
     * Decides a single action in one thread; single() fails the test if decide returns any count
     * other than one.
     */
    private fun one(a: EventAction, vararg known: TinyEvent) = merger.decide(listOf(a), "wechat:老同学", known.toList()).single()

    @Test
    fun confidentCompleteProposalIsCreatedWithCategoryDuration() {
        // With no end given, a meal gets two hours: 19:00 start, 21:00 end.
        val d = one(action()) as Decision.Create
        assertEquals(TimeParse.toEpochMs("2030-03-05T19:00", zone), d.planned.startAt)
        assertEquals(d.planned.startAt + 2 * 3_600_000L, d.planned.endAt)
    }

    @Test
    fun lowConfidenceGoesToReview() {
        // 0.79 goes to review while the default 0.9 creates, so the confidence threshold lies
        // between them.
        assertEquals(InboxReason.LOW_CONFIDENCE, (one(action(confidence = 0.79)) as Decision.Review).reason)
    }

    @Test
    fun missingDayOrTimeGoesToReviewWithNote() {
        // The note depends on what is absent: a listed missing time, or a null start, which means
        // no day.
        val noTime = one(action(missing = listOf("time"))) as Decision.Review
        assertEquals(InboxReason.MISSING to "没说几点", noTime.reason to noTime.note)
        val noDay = one(action(start = null)) as Decision.Review
        assertEquals(InboxReason.MISSING to "没说哪天", noDay.reason to noDay.note)
    }

    @Test
    fun userNotInvolvedGoesToReviewEvenWhenConfident() {
        // Not being involved sends even a full-confidence action to review.
        assertEquals(InboxReason.NOT_INVOLVED, (one(action(involved = false, confidence = 1.0)) as Decision.Review).reason)
    }

    @Test
    fun cancelIsNeverAppliedByItself() {
        // A cancel with a target is only proposed for review, and keeps the target id; a cancel
        // without a target is dropped.
        val d = one(action(op = Op.CANCEL, target = "e1", confidence = 1.0), event()) as Decision.Review
        assertEquals(InboxReason.CANCEL to "e1", d.reason to d.targetId)
        assertEquals(Decision.Drop("cancel_without_target"), one(action(op = Op.CANCEL, confidence = 1.0)))
    }

    @Test
    fun rejectedFingerprintIsDroppedEvenForAnotherTimeThatDay() {
        // Rejected at 12:00 with trailing punctuation, yet the 19:00 action without it still
        // matches. So the fingerprint keys on the day and a normalised title, and the rejection
        // check comes before the cancel rule.
        val at = TimeParse.toEpochMs("2030-03-05T12:00", zone)!!
        rejected += ResultMerger.fingerprint("wechat:老同学", at, zone, "一起吃火锅！")
        assertEquals(Decision.Drop("rejected_before"), one(action()))
        assertEquals(Decision.Drop("rejected_before"), one(action(op = Op.CANCEL, target = "e1"), event()))
    }

    @Test
    fun sameDayAndTitleUpdatesOrDropsTheKnownEvent() {
        // Spaces and punctuation are ignored when titles are compared, so the same time means no
        // change; a one-hour move updates only the time.
        assertEquals(Decision.Drop("no_change"), one(action(title = "一起 吃火锅。"), event()))
        val moved = one(action(start = "2030-03-05T20:00"), event()) as Decision.Update
        assertEquals(setOf("time"), moved.changed)
        // An event the user crossed out is no target: the proposal becomes a new event.
        assertTrue(one(action(target = "e1"), event(status = EventStatus.REJECTED)) is Decision.Create)
    }

    @Test
    fun lockedFieldIsNeverOverwritten() {
        // A locked time turns the change into a conflict review, and its note quotes both the
        // chat's time and the calendar's.
        val d = one(action(start = "2030-03-05T20:00"), event(locked = setOf("time"))) as Decision.Review
        assertEquals(InboxReason.CONFLICT, d.reason)
        assertEquals("聊天里说的是 20:00，你日历上是 19:00，要改吗？", d.note)
        // Only the locked field blocks: a locked place does not stop a time change.
        assertTrue(one(action(start = "2030-03-05T20:00"), event(locked = setOf("location"))) is Decision.Update)
    }

    @Test
    fun endBeforeStartFallsBackToDefaultDuration() {
        // An end at 18:00 before a 19:00 start is discarded, and the meeting's one-hour default
        // gives 20:00.
        val p = merger.plan(action().copy(category = Category.MEETING, end = "2030-03-05T18:00"))!!
        assertEquals(p.startAt + 3_600_000L, p.endAt)
    }
}
