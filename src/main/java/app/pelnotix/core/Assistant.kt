/*
 * Turns each captured entry into one understanding request, sends it through the understander, and
 * then either stores the returned items and events or applies the returned command actions.
 * Control runs from capture to process, then to land and landItem or to applyCommand. Failures go
 * through fail and setStatus, which write voice-note or entry status depending on the kind. Each
 * command keeps the prior JSON state of everything it touched in an AppliedRecord on the entry,
 * and undo replays those records in reverse. The inFlight set is shared by process and
 * retryPending, so a retry skips entries this instance is still awaiting.
 */
package app.pelnotix.core

import app.pelnotix.core.merge.Planned
import app.pelnotix.core.merge.TimeParse
import app.pelnotix.core.model.Asking
import app.pelnotix.core.model.Category
import app.pelnotix.core.model.DecisionOption
import app.pelnotix.core.model.DecisionSpec
import app.pelnotix.core.model.Entry
import app.pelnotix.core.model.EntryKind
import app.pelnotix.core.model.EntrySource
import app.pelnotix.core.model.EntryStatus
import app.pelnotix.core.model.EventContext
import app.pelnotix.core.model.EventStatus
import app.pelnotix.core.model.HistoryEntry
import app.pelnotix.core.model.Item
import app.pelnotix.core.model.ItemKind
import app.pelnotix.core.model.Journal
import app.pelnotix.core.model.JournalEntryLine
import app.pelnotix.core.model.JournalEventLine
import app.pelnotix.core.model.JournalMaterial
import app.pelnotix.core.model.KnownItem
import app.pelnotix.core.model.TinyEvent
import app.pelnotix.core.model.UAction
import app.pelnotix.core.model.UItem
import app.pelnotix.core.model.UnderstandContext
import app.pelnotix.core.model.UnderstandRequest
import app.pelnotix.core.model.UnderstandResponse
import app.pelnotix.core.model.VoiceStatus
import app.pelnotix.core.net.UnderstandResult
import app.pelnotix.core.net.Understander
import app.pelnotix.core.platform.AudioFiles
import app.pelnotix.core.store.Clock
import app.pelnotix.core.store.Store
import app.pelnotix.core.store.newId
import kotlin.io.encoding.Base64
import kotlinx.serialization.json.Json

/**
 * Turns captured entries into results: sends them to [Understander], lands the returned items and
 * events in [Store], applies commands (with undo) and drafts day journals.
 */
public class Assistant(
  private val store: Store,
  private val understander: Understander,
  internal val events: Events,
  private val files: AudioFiles,
  private val clock: Clock,
  private val zone: String = "Asia/Shanghai",
) {
  /**
   * ignoreUnknownKeys lets stored records and snapshots decode even when they carry fields these
   * classes lack. encodeDefaults makes snapshots include fields left at their default values.
   * explicitNulls = false leaves null properties out of the encoded JSON.
   */
  private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = true }
  /**
   * Ids of entries whose understander call this instance is awaiting. An id is added before the
   * call and removed in finally, so retryPending can tell a live PROCESSING entry from a stuck
   * one.
   */
  private val inFlight = mutableSetOf<String>()

  // ---- capture ----

  /** Captures typed text (a bare URL becomes a link entry) and processes it right away. */
  public suspend fun capture(
    text: String,
    source: EntrySource = EntrySource.TYPED,
    asking: Asking? = null,
    page: String? = null,
  ): Handled {
    val trimmed = text.trim()
    val kind = if (trimmed.matches(Regex("^https?://\\S+$"))) EntryKind.LINK else EntryKind.TEXT
    return process(store.addEntry(kind, source, trimmed).id, asking, page = page)
  }

  /** Records the entry without processing it. */
  public fun captureOnly(text: String, source: EntrySource): Entry {
    val trimmed = text.trim()
    // Uses the same URL rule as capture, but nothing is sent to the understander here.
    val kind = if (trimmed.matches(Regex("^https?://\\S+$"))) EntryKind.LINK else EntryKind.TEXT
    return store.addEntry(kind, source, trimmed)
  }

  /** Stores an already recorded voice note and processes it. */
  public suspend fun captureAudio(audioPath: String, durationMs: Long, recordedAt: Long = clock.nowMs()): Handled =
    process(store.addVoiceNote(recordedAt, durationMs, audioPath).id)

  /**
   * Builds a request that matches the entry kind, marks the entry processing, awaits the
   * understander and maps its result to Handled. Only TEXT requests carry asking; LINK and AUDIO
   * get a context without it.
   */
  public suspend fun process(entryId: String, asking: Asking? = null, page: String? = null): Handled {
    val e = store.entry(entryId) ?: return Handled.Failed("unknown_entry")
    // Images are rejected before the when, so the IMAGE branch below is never reached.
    if (e.kind == EntryKind.IMAGE) return Handled.Failed("images_go_through_the_pipeline")
    val req = when (e.kind) {
      EntryKind.TEXT -> UnderstandRequest(
        kind = "text", capturedAt = TimeParse.iso(e.capturedAt, zone),
        text = e.rawText,
        context = context(asking, page),
      )
      EntryKind.LINK -> UnderstandRequest(
        kind = "link", capturedAt = TimeParse.iso(e.capturedAt, zone), url = e.rawText,
        context = context(null, page),
      )
      EntryKind.AUDIO -> {
        // A missing or unreadable recording fails without retry, before the entry is marked processing.
        val mediaPath = e.mediaPath ?: return fail(e, "no_audio", retryable = false)
        // A read that throws becomes null, so it fails with no_audio just like a missing path.
        val bytes = runCatching { files.readBytes(mediaPath) }.getOrNull()
          ?: return fail(e, "no_audio", retryable = false)
        UnderstandRequest(
          kind = "audio", capturedAt = TimeParse.iso(e.capturedAt, zone),
          audio = Base64.encode(bytes), format = "wav", durationMs = e.media.durationMs,
          context = context(null, page),
        )
      }
      EntryKind.IMAGE -> error("unreachable")
    }
    // Status changes only after the request is built. The early returns above leave the entry
    // untouched, except for the audio cases, which pass through fail.
    setStatus(e, EntryStatus.PROCESSING, null)
    inFlight += e.id
    try {
      return when (val r = understander.understand(req)) {
        is UnderstandResult.QuotaExceeded -> {
          // A quota result puts the entry back to PENDING without going through fail, so quota
          // waits never count toward the three attempts.
          setStatus(e, EntryStatus.PENDING, "quota")
          Handled.Waiting("quota")
        }
        is UnderstandResult.Failed -> {
          fail(e, r.reason, r.retryable)
        }
        is UnderstandResult.Ok -> {
          // Usage is counted per local date in zone, and only for successful responses.
          store.incrementUsage(TimeParse.localDate(clock.nowMs(), zone))
          // A command intent is honoured only for typed or captured TEXT. A LINK or AUDIO entry
          // whose response says command is landed like any other.
          if (r.response.intent == "command" && e.kind == EntryKind.TEXT) applyCommand(e, r.response)
          else land(e, r.response)
        }
      }
    } finally {
      // Runs on every exit, including an exception from the understander. In that case the entry
      // stays PROCESSING but leaves inFlight, so a later retryPending picks it up.
      inFlight -= e.id
    }
  }

  /** Processes pending entries again, plus processing ones this instance is not working on. */
  public suspend fun retryPending(): List<Handled> =
    (store.entries(EntryStatus.PENDING) + store.entries(EntryStatus.PROCESSING).filter { it.id !in inFlight })
      // Images are not processed here.
      .filter { it.kind != EntryKind.IMAGE }
      .map { process(it.id) }

  /**
   * Non-retryable failures, and a retryable one once the entry has failed three times, mark the
   * entry failed; otherwise it waits for a retry.
   */
  private fun fail(e: Entry, reason: String, retryable: Boolean): Handled {
    // e was read before the increment. With retryCount 0 the entry waits (0 + 1 < 3). With
    // retryCount 2 it fails for good (2 + 1 >= 3).
    val closed = !retryable || e.retryCount + 1 >= 3
    store.incrementEntryRetryLocal(e.id)
    setStatus(e, if (closed) EntryStatus.FAILED else EntryStatus.PENDING, reason)
    return if (closed) Handled.Failed(reason) else Handled.Waiting(reason)
  }

  /**
   * For voice notes, PROCESSING and PENDING both map to VoiceStatus.PENDING, so the voice status
   * cannot tell a running entry from a waiting one.
   */
  private fun setStatus(e: Entry, status: EntryStatus, reason: String?) {
    if (e.kind == EntryKind.AUDIO) {
      store.setVoiceStatus(e.id, when (status) {
        EntryStatus.FAILED -> VoiceStatus.FAILED
        EntryStatus.DONE -> VoiceStatus.DONE
        else -> VoiceStatus.PENDING
      }, reason)
    } else {
      store.setEntryStatus(e.id, status, reason)
    }
  }

  private fun context(asking: Asking?, page: String? = null): UnderstandContext {
    val now = clock.nowMs()
    // Events starting from two days ago to thirty days ahead, at most 30 of them. Their times are
    // written in each event's own timezone, not in zone.
    val recent = store
      .eventsStartingBetween(now - 2 * DAY, now + 30 * DAY, limit = 30)
      .map {
        EventContext(it.id, it.title, TimeParse.iso(it.startAt, it.timezone),
          TimeParse.iso(it.endAt, it.timezone), it.location, it.people)
      }
    // Open items, leaving out events that need no decision.
    val open = store.openItems().filter { item ->
      item.kind != ItemKind.EVENT || item.needsDecision
    }.take(40).map { item ->
      KnownItem(item.id, item.kind.db, item.text, item.dueAt?.let { TimeParse.iso(it, zone) }, item.detail)
    }
    // At most 40 open items are sent, taken after the event filter. Their due times use the
    // assistant's zone.
    return UnderstandContext(events = recent, items = open, page = page, asking = asking)
  }

  // ---- land ----

  private suspend fun land(e: Entry, r: UnderstandResponse): Handled {
    // A blank title from the service is replaced by fallbackTitle.
    val title = r.title.ifBlank { fallbackTitle(e, r) }
    // LINK prefers the service's text and falls back to the URL. AUDIO uses only the service
    // transcript, even when it is blank. Other kinds keep the text the user gave.
    val transcript = when (e.kind) {
      EntryKind.LINK -> r.rawText.ifBlank { e.rawText }
      EntryKind.AUDIO -> r.rawText.trim()
      else -> e.rawText
    }
    if (e.kind == EntryKind.AUDIO) {
      store.setVoiceResult(e.id, transcript, title, r.summary, null)
      // The recording is deleted only after its result has been stored.
      e.mediaPath?.let { files.delete(it) }
    } else {
      store.setEntryResultLocal(e.id, title, r.summary, transcript)
      store.setEntryStatus(e.id, EntryStatus.DONE, null)
    }
    val landed = mutableListOf<Item>()
    // The response index becomes the sort value, so items keep the service's order. Items for
    // which landItem returns null are skipped but still use up an index.
    r.items.forEachIndexed { index, item ->
      landItem(e, item, index)?.let { landed += it }
    }
    // Re-reads the entry so the returned copy has the result and status written above.
    return Handled.Done(store.entry(e.id)!!, landed)
  }

  private suspend fun landItem(e: Entry, item: UItem, sort: Int): Item? {
    val now = clock.nowMs()
    when (item.kind) {
      "event" -> Unit
      "todo" -> return putNew(Item(
        id = newId(), entryId = e.id, kind = ItemKind.TODO, text = item.text, detail = item.detail,
        dueAt = item.due?.let { due -> TimeParse.toEpochMs(due, item.timezone) },
        sort = sort, createdAt = now, updatedAt = now,
      ))
      else -> return putNew(Item(
        id = newId(), entryId = e.id, kind = ItemKind.FACT, text = item.text, detail = item.detail,
        sort = sort, createdAt = now, updatedAt = now,
      ))
    }
    // Looks up targetId as an event only; an id that matches no event leaves target null.
    val planned = plan(item)
    val target = item.targetId?.let { id -> store.event(id) }
    // Taken when the service asks for a decision or plan has no usable start or title. The default
    // question offers a single "later" option.
    if (item.needsDecision != null || planned == null) {
      // Without a usable time the event waits as an item that asks the user.
      val spec = item.needsDecision?.let { decision ->
        DecisionSpec(decision.question, decision.options.map { option -> DecisionOption(option.label, option.action) })
      } ?: DecisionSpec("\u6ca1\u8bf4\u54ea\u5929\uff0c\u8981\u5b9a\u4e00\u4e0b\u5417\uff1f",
        listOf(DecisionOption("\u5148\u653e\u7740", "later")))
      // dueAt keeps the planned start when there is one, and eventId links the targeted event so
      // that a later answer can refer to it.
      return putNew(Item(
        id = newId(), entryId = e.id, kind = ItemKind.EVENT, text = item.text,
        detail = listOfNotNull(item.location, item.detail.ifBlank { null }).joinToString(" \u00b7 "),
        dueAt = planned?.startAt, eventId = target?.id, needsDecision = true, decision = spec,
        sort = sort, createdAt = now, updatedAt = now,
      ))
    }
    // An existing target is updated in place, and the result is whatever item the store links to
    // that event, which may be null.
    if (target != null) {
      events.updateEvent(target, planned, "\u4f60\u8bb0\u7684")
      return store.itemForEvent(target.id)
    }
    // A new event is created, tied to this entry; the item is then read back from the store.
    val eventId = events.createEvent(planned, e.id, "\u4ece\u4f60\u8bb0\u7684\u91cc\u6392\u8fdb\u53bb")
    return store.itemForEvent(eventId)
  }

  private fun putNew(i: Item): Item {
    store.putItem(i)
    return i
  }

  /** A schedulable plan, or null when the item has no parseable start or no title. */
  private fun plan(item: UItem): Planned? {
    // No parseable start means no plan, which sends the item down the decision path.
    val start = item.start?.let { s -> TimeParse.toEpochMs(s, item.timezone) } ?: return null
    // Without a later end, the length depends on the kind of event.
    val end = item.end?.let { s -> TimeParse.toEpochMs(s, item.timezone) }?.takeIf { v -> v > start }
      ?: (start + if (item.allDay) DAY else when (item.category) {
        // When the end is missing or not after the start, a length is filled in. A MEAL at 12:00
        // with no end runs to 14:00. An all-day item gets 24 hours whatever its category.
        Category.MEETING, Category.OTHER -> HOUR
        Category.MEAL, Category.TRAVEL -> 2 * HOUR
      })
    // Checked after the end is worked out. A blank title also returns null.
    val title = item.text.trim().ifEmpty { return null }
    val location = item.location?.trim()?.ifEmpty { null }
    return Planned(title, item.category, start, end, item.allDay, item.timezone, location, item.people, item.evidence, item.confidence)
  }

  private fun fallbackTitle(e: Entry, r: UnderstandResponse): String {
    // Tries the summary first, then the service's raw text, then the entry's own text.
    val source = r.summary.ifBlank { r.rawText.ifBlank { e.rawText } }
    // Takes the first line and strips leading marker characters and spaces.
    val first = source.trim().lineSequence().firstOrNull()?.trimStart('\u00b7', '\u25a1', ' ') ?: ""
    if (first.isEmpty()) {
      // Nothing usable left gives one of two fixed labels, chosen by whether the entry is audio.
      return if (e.kind == EntryKind.AUDIO) "\u6ca1\u542c\u5230\u8bf4\u8bdd" else "\u4e00\u6761\u8bb0\u5f55"
    }
    // Titles taken from text are cut to 12 characters.
    return first.take(12)
  }

  // ---- commands ----

  private suspend fun applyCommand(e: Entry, r: UnderstandResponse): Handled {
    // Actions run in the order given. The item and event helpers return null when the target can't
    // be resolved, so such actions add no change, and unknown ops are ignored. When several ask
    // actions arrive, the last one wins.
    val changes = mutableListOf<AppliedChange>()
    var question: String? = null
    var options: List<String> = emptyList()
    for (a in r.actions) {
      when (a.op) {
        "set_due" -> item(a) { i ->
          store.setItemDue(i.id, a.due?.let { TimeParse.toEpochMs(it, zone) }, "\u4f60\u8bf4\u7684")
          i.text + " \u2192 " + (a.due?.let { pretty(it) } ?: "\u4e0d\u8981\u65f6\u95f4")
        }?.let { changes += it }
        "complete" -> item(a) { i ->
          store.completeItem(i.id, "\u4f60\u8bf4\u529e\u5b8c\u4e86")
          "\u5212\u6389 " + i.text
        }?.let { changes += it }
        "reopen" -> item(a) { i ->
          store.reopenItem(i.id)
          "\u62ff\u56de\u6765 " + i.text
        }?.let { changes += it }
        "dismiss" -> item(a) { i ->
          store.dismissItem(i.id, "\u4f60\u8bf4\u4e0d\u7528\u4e86")
          "\u653e\u4e0b " + i.text
        }?.let { changes += it }
        "move_event" -> event(a) { ev ->
          val start = a.due?.let { TimeParse.toEpochMs(it, zone) } ?: ev.startAt
          // Keeps the event's length. An event from 10:00 to 11:00 moved to 15:00 ends at 16:00.
          // Without due, the event is written again at its current times.
          events.updateEvent(ev, Planned(ev.title, ev.category, start, start + (ev.endAt - ev.startAt), ev.allDay,
            ev.timezone, ev.location, ev.people, ev.evidence, ev.confidence), "\u4f60\u8bf4\u7684")
          // Shown in the assistant's zone, even when the event has a different timezone.
          ev.title + " \u2192 " + pretty(TimeParse.iso(start, zone))
        }?.let { changes += it }
        "edit_event" -> event(a) { ApplyCommandUpdate(a, this@Assistant)(it) }?.let { changes += it }
        "cancel_event" -> event(a) { ev ->
          events.cancelEvent(ev.id)
          "\u53d6\u6d88 " + ev.title
        }?.let { changes += it }
        "add_item" -> a.item?.let { u ->
          // A targeted event is kept as it was, so undo restores it instead of deleting its item.
          val before = u.targetId?.let { store.event(it) }?.let { json.encodeToString(TinyEvent.serializer(), it) }
          // The current change count is used as the sort. A targeted event that ended up scheduled
          // records its prior snapshot under event/, so undo restores it. Otherwise the item is
          // recorded under item/ with no before state, so undo deletes it.
          landItem(e, u, changes.size)?.let { i ->
            changes += if (before != null && !i.needsDecision) AppliedChange("add_item", "event/" + i.eventId, before, "\u65b0\u52a0 " + i.text)
              else AppliedChange("add_item", "item/" + i.id, null, "\u65b0\u52a0 " + i.text)
          }
        }
        "rerun_entry" -> a.targetId?.let { store.entry(it) }?.let { target ->
          store.setEntryStatus(target.id, EntryStatus.PENDING, null)
          // Only resets the target to PENDING; retryPending processes it later. Undo acts only on
          // item/ and event/ keys, so this change stays in place after undo.
          changes += AppliedChange("rerun_entry", "entry/" + target.id, null, "\u8ba9\u79d8\u4e66\u518d\u770b\u4e00\u904d")
        }
        "ask" -> {
          // With no question given, a fixed question is used instead.
          question = a.question ?: "\u4f60\u8bf4\u7684\u662f\u54ea\u4e00\u6761\uff1f"
          options = a.options
        }
      }
    }
    // The reply is the service's say, else the question, else one of two fixed phrases depending
    // on whether anything changed.
    val say = r.say.ifBlank {
      question ?: if (changes.isEmpty()) "\u8fd9\u4e2a\u6211\u6ca1\u5f04\u660e\u767d\u3002" else "\u529e\u597d\u4e86\u3002"
    }
    // The summary is cleared, and a blank title falls back to the first 12 characters of the raw
    // text.
    store.setEntryResultLocal(e.id, r.title.ifBlank { e.rawText.take(12) }, "", e.rawText)
    // The record is stored even when it holds no changes, so undo and applied can always read it.
    store.setEntrySay(e.id, say,
      json.encodeToString(AppliedRecord.serializer(), AppliedRecord(changes, question, options)))
    store.setEntryStatus(e.id, EntryStatus.DONE, null)
    return Handled.Replied(store.entry(e.id)!!, say, changes.size)
  }

  /** Applies [change] to the targeted item (or the item of the targeted event), keeping its prior state. */
  private suspend fun item(a: UAction, change: suspend (Item) -> String): AppliedChange? {
    val targetId = a.targetId ?: return null
    // The id may name an item or an event; in the second case the event's item is used.
    val target = store.item(targetId) ?: store.itemForEvent(targetId) ?: return null
    // The snapshot is taken before change runs, so it holds the state undo must bring back.
    val before = json.encodeToString(Item.serializer(), target)
    return AppliedChange(a.op, "item/" + target.id, before, change(target))
  }

  /** Applies [change] to the targeted event (or the event of the targeted item), keeping its prior state. */
  private suspend fun event(a: UAction, change: suspend (TinyEvent) -> String): AppliedChange? {
    val targetId = a.targetId ?: return null
    // Mirrors item: an item id resolves to the event linked through its eventId.
    val target = store.event(targetId) ?: store.item(targetId)?.eventId?.let { store.event(it) } ?: return null
    val before = json.encodeToString(TinyEvent.serializer(), target)
    return AppliedChange(a.op, "event/" + target.id, before, change(target))
  }

  /**
   * An undecodable record yields null, which undo treats as nothing to undo.
   */
  public fun applied(e: Entry): AppliedRecord? =
    e.appliedJson?.let { runCatching { json.decodeFromString(AppliedRecord.serializer(), it) }.getOrNull() }

  /** Reverts a command's changes, newest first. Returns false when there is nothing to undo. */
  public suspend fun undo(entryId: String): Boolean {
    // undo returns false without changing anything when the entry, its record or a not-yet-undone
    // record is missing.
    val e = store.entry(entryId) ?: return false
    val record = applied(e) ?: return false
    if (record.undone) return false
    // Walking newest first means several changes to one item end at its earliest snapshot.
    for (change in record.changes.reversed()) {
      val before = change.before
      if (change.key.startsWith("item/") && before != null) {
        // The saved item replaces the current one in full.
        store.putItem(json.decodeFromString(Item.serializer(), before))
      } else if (change.key.startsWith("item/")) {
        // A change with no before state created the item, so undoing it deletes it and cancels the
        // event it scheduled.
        store.item(change.key.removePrefix("item/"))?.takeIf { !it.needsDecision }?.eventId?.let { events.cancelEvent(it) }
        // The linked event is cancelled only for a scheduled item; a decision item's eventId
        // points at an event it did not create.
        store.deleteItem(change.key.removePrefix("item/"))
      } else if (change.key.startsWith("event/") && before != null) {
        val old = json.decodeFromString(TinyEvent.serializer(), before)
        // An event that no longer exists is skipped.
        val current = store.event(old.id) ?: continue
        // A cancelled event is made active again, with a history line, before its details are
        // restored.
        if (old.status == EventStatus.ACTIVE && current.status != EventStatus.ACTIVE) {
          store.updateEvent(current.copy(
            status = EventStatus.ACTIVE,
            history = current.history + HistoryEntry(clock.nowMs(), "\u64a4\u9500\u4e86\u53d6\u6d88"),
          ))
        }
        // Read again because the copy above may have just been stored.
        events.updateEvent(store.event(old.id)!!, Planned(old.title, old.category, old.startAt, old.endAt,
          old.allDay, old.timezone, old.location, old.people, old.evidence, old.confidence), "\u64a4\u9500")
      }
    }
    // Marking the record undone makes a second undo return false. The reply gets a fixed prefix.
    store.setEntrySay(e.id, "\u5df2\u64a4\u9500\uff1a" + (e.say ?: ""),
      json.encodeToString(AppliedRecord.serializer(), record.copy(undone = true)))
    return true
  }

  // ---- journal ----

  public suspend fun journalDraft(day: String, exclude: String? = null): Journal? {
    // A day string that does not parse gives null.
    val (from, to) = dayRange(day) ?: return null
    // Keeps entries that are DONE or have raw text, and trims each text to 300 characters.
    val entries = store.entriesBetween(from, to)
      .filter { it.status == EntryStatus.DONE || it.rawText.isNotEmpty() }
      .map { JournalEntryLine(it.kind.db, it.title, it.summary, it.rawText.take(300)) }
    // Only the 200 most recent closed items are checked, then filtered to those done within [from,
    // to).
    val done = store.closedItems(200)
      .filter { item -> item.doneAt.let { it != null && it >= from && it < to } }
      .map { it.text }
    val dayEvents = store.eventsStartingBetween(from, to, 20)
      .map { JournalEventLine(it.title, TimeParse.iso(it.startAt, it.timezone).substring(11, 16)) }
    val journal = store.journal(day)
    val now = TimeParse.iso(clock.nowMs(), zone)
    val written = journal?.text?.takeIf { it.isNotBlank() }
    val material = JournalMaterial(day, entries, done, dayEvents, exclude, written)
    // Any result other than Ok returns the stored journal, which may be null, and counts no usage.
    val ok = understander.understand(UnderstandRequest(kind = "journal", capturedAt = now, journal = material))
      as? UnderstandResult.Ok ?: return journal
    store.incrementUsage(TimeParse.localDate(clock.nowMs(), zone))
    val nowMs = clock.nowMs()
    // A journal is created only when none exists. Text the user saved is kept, and only the draft
    // fields change.
    val updated = (journal ?: Journal(day = day, createdAt = nowMs, updatedAt = nowMs))
      .copy(draft = ok.response.draft, draftAt = nowMs, updatedAt = nowMs)
    store.putJournal(updated)
    return updated
  }

  public fun saveJournal(day: String, text: String, mood: String?): Journal {
    val nowMs = clock.nowMs()
    // Keeps any existing draft and replaces only the text, mood and save time.
    val updated = (store.journal(day) ?: Journal(day = day, createdAt = nowMs, updatedAt = nowMs))
      .copy(text = text.trim(), mood = mood, savedAt = nowMs, updatedAt = nowMs)
    store.putJournal(updated)
    return updated
  }

  /**
   * A fixed 24-hour span starting at local midnight in zone.
   */
  private fun dayRange(day: String): Pair<Long, Long>? =
    TimeParse.toEpochMs(day + "T00:00", zone)?.let { it to it + DAY }

  /** "M/D HH:mm" in the assistant's zone, or [iso] itself when it can't be parsed. */
  internal fun pretty(iso: String): String {
    // Input that cannot be parsed comes back unchanged.
    val ms = TimeParse.toEpochMs(iso, zone) ?: return iso
    val time = TimeParse.localDateTime(ms, zone)
    // The ordinal starts at 0, so add 1 for the calendar month. Hour and minute are zero-padded,
    // so 9 and 5 print as "09:05".
    return "${time.month.ordinal + 1}/${time.day} " +
      "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}"
  }

  public companion object {
    /**
     * Milliseconds in a day and in an hour, used for event lengths and day ranges.
     */
    public const val DAY: Long = 86_400_000L
    public const val HOUR: Long = 3_600_000L
  }
}
