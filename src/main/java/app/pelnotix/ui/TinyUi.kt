package app.pelnotix.ui

import app.pelnotix.core.Assistant
import app.pelnotix.core.Handled
import app.pelnotix.core.Pipeline
import app.pelnotix.core.VoiceNotes
import app.pelnotix.core.VoiceOutcome
import app.pelnotix.core.account.Account
import app.pelnotix.core.account.AccountException
import app.pelnotix.core.account.AccountState
import app.pelnotix.core.account.Invitee
import app.pelnotix.core.account.NewInvite
import app.pelnotix.core.merge.TimeParse
import app.pelnotix.core.model.Asking
import app.pelnotix.core.model.Entry
import app.pelnotix.core.model.EntryKind
import app.pelnotix.core.model.EntrySource
import app.pelnotix.core.model.Item
import app.pelnotix.core.model.Journal
import app.pelnotix.core.model.ScreenshotStatus
import app.pelnotix.core.model.TinyEvent
import app.pelnotix.core.store.Clock
import app.pelnotix.core.store.ScreenshotRecord
import app.pelnotix.core.store.Store
import app.pelnotix.core.sync.Sync

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn

/** Voice-note length cap: 3 minutes. */
const val VOICE_MAX_MS = 3 * 60 * 1000L

/** State and actions the screens share. Each action runs in a coroutine here, off the UI thread,
 *  and these Flows republish the store on the main thread. */
class TinyUi(
    val store: Store,
    internal val pipeline: Pipeline,
    val host: PlatformHost,
    private val clock: Clock,
    /** Voice-note capture, or null when unavailable. */
    val voice: VoiceNotes? = null,
    /** The daily screenshot limit. */
    val dailyLimit: Int = 30,
    /** Accounts, or null when there are none; then no login is needed. */
    val account: Account? = null,
    val sync: Sync? = null,
    /** Handles typed lines and retries. Without one, typed lines are stored as raw entries. */
    val assistant: Assistant? = null,
) {
    /**
     * SupervisorJob keeps one failed action from cancelling the scope, so later actions and the
     * shared Flows keep running. Main is the default; blocking store work is sent to IO per
     * action.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Half a day back, so an event that started earlier still shows. Not pinned to midnight.
    private val dayStart = clock.nowMs() - 12L * 60 * 60 * 1000

    /**
     * The window start is fixed when this object is built and never moves. Built at 08:00, it
     * starts at 20:00 the day before, and stays there however long the app lives.
     */
    val events = store.upcomingEventsFlow(dayStart).stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Every event from about two months back. Null until the first read is in, which tells
     *  "still loading" apart from "genuinely empty". */
    val allEvents = store.eventsFromFlow(clock.nowMs() - 60L * 24 * 60 * 60 * 1000)
        .stateIn(scope, SharingStarted.Eagerly, null)
    val inbox = store.openInboxFlow().stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Shots the pipeline is still reading, or that failed. */
    val waiting = store.screenshotsFlow(
        ScreenshotStatus.NEW, ScreenshotStatus.QUEUED,
        ScreenshotStatus.PROCESSING, ScreenshotStatus.FAILED,
    ).stateIn(scope, SharingStarted.Eagerly, emptyList())
    /** Shots that were skipped. */
    val skipped = store.screenshotsFlow(ScreenshotStatus.SKIPPED)
        .stateIn(scope, SharingStarted.Eagerly, emptyList())
    /** The most recent shots, unfiltered. */
    val recentScreenshots = store.recentScreenshotsFlow(100)
        .stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** The tab a screen asked to open, shared across screens; null when none. */
    val openTabFlow = MutableStateFlow<Tab?>(null)

    var openTab: Tab?
        get() = openTabFlow.value
        set(v) { openTabFlow.value = v }

    /** The debug-overlay switches. */
    var debugMonth = false
    /**
     * These are plain fields, not Flows, so changing them does not tell observers.
     */
    var debugPicker = false
    var debugViewer = false

    /** Today's screenshot usage. */
    private val _usage = MutableStateFlow(0)
    val usage = _usage.asStateFlow()

    /** What the last screenshot pick produced. Null hides the hint. */
    private val _pickNote = MutableStateFlow<PickNote?>(null)
    val pickNote = _pickNote.asStateFlow()

    val voiceNotes = store.voiceNotesFlow().stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** When the current recording began, in epoch ms. Null while not recording. */
    private val _recordingSince = MutableStateFlow<Long?>(null)
    val recordingSince = _recordingSince.asStateFlow()

    /** A short note when recording was refused or came out empty, shown on the strip. */
    private val _voiceError = MutableStateFlow<String?>(null)
    val voiceError = _voiceError.asStateFlow()

    /** With no account store at all there is nothing to wait on, so a signed-out state stands in. */
    val accountState = account?.state ?: MutableStateFlow(AccountState(null)).asStateFlow()

    /** The raw capture stream. */
    val entries = store.entriesFlow().stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** Open items. */
    val openItems = store.openItemsFlow().stateIn(scope, SharingStarted.Eagerly, emptyList())

    /** The open decision the next line will answer, if any. */
    private val _asking = MutableStateFlow<Asking?>(null)
    val asking = _asking.asStateFlow()

    /** The last reply, held until the user dismisses or undoes it. */
    private val _lastReply = MutableStateFlow<Handled.Replied?>(null)
    val lastReply = _lastReply.asStateFlow()

    fun refreshUsage() {
        // Usage is keyed by the calendar date in the Asia/Shanghai zone, whatever zone the device
        // is set to.
        _usage.value = store.usage(TimeParse.localDate(clock.nowMs(), ZONE))
    }

    // Pick a screenshot. The host reports that it is working, then the outcome, as a note for the hint.
    fun pickScreenshot() {
        host.pickScreenshot(
            picked = {
                _pickNote.value = PickNote(null, "在找截图里的时间和地点", added = false)
            },
            done = { headline, detail, added ->
                _pickNote.value = PickNote(headline, detail, added)
            },
        )
    }

    fun clearPickNote() { _pickNote.value = null }

    // Record a voice note through the host.

    fun startRecording() {
        if (_recordingSince.value != null) return // a recording is already under way
        _voiceError.value = null
        host.startRecording { ok ->
            if (ok) _recordingSince.value = clock.nowMs()
            else _voiceError.value = "没有麦克风权限，去系统设置里打开"
        }
    }

    fun stopRecording() {
        // The start time is taken before it is cleared, so the saved note still gets it. Clearing
        // first makes a second stop call return here.
        val since = _recordingSince.value ?: return
        _recordingSince.value = null
        host.stopRecording { audioPath, durationMs ->
            // A tap too short to be deliberate is noise, not a recording: keep none of it.
            if (audioPath == null || durationMs < 500) {
                _voiceError.value = "太短了，没录到什么"
                return@stopRecording
            }
            scope.launch(Dispatchers.IO) {
                runStopRecording(audioPath, durationMs, since)
            }
        }
    }

    fun cancelRecording() {
        if (_recordingSince.value == null) return
        _recordingSince.value = null
        host.cancelRecording()
    }

    /** Try a note again after a failure. */
    fun retryVoice(id: String) = scope.launch(Dispatchers.IO) {
        // The assistant path goes first; the voice path only runs when it handled nothing.
        if (assistant?.process(id) != null) { syncSoon(); return@launch }
        // Reached only when there is no assistant or its process call returned null.
        voice?.retry(id)
        syncSoon()
    }

    fun deleteVoice(id: String) = scope.launch(Dispatchers.IO) { voice?.delete(id) }

    /** Edit a note's title and text. */
    fun editVoice(id: String, title: String, note: String) = scope.launch(Dispatchers.IO) {
        voice?.edit(id, title, note)
    }

    /** Sweep every note still pending. With an assistant it does the sweep and nothing is reported. */
    suspend fun retryPendingVoice(): List<VoiceOutcome> {
        // With an assistant, callers always get an empty list, even when notes are still failing.
        if (assistant != null) {
            assistant.retryPending()
            return emptyList()
        }
        return voice?.retryPending() ?: emptyList()
    }

    // --- Accounts ---------------------------------------------------------------------------

    /** True while nobody is signed in, so the gate is up. Snapshot of [accountState]. */
    val needsLogin: Boolean get() = account != null && !accountState.value.loggedIn

    /** Sign in with a code. Returns the reason on failure, null on success. */
    suspend fun login(code: String): String? {
        // Only AccountException is turned into a message; other exceptions propagate. With no
        // account this counts as success and returns null.
        try { account?.login(code) } catch (e: AccountException) {
            return e.message ?: "没登上"
        }
        syncSoon()
        return null
    }

    /** Ask the account for its recovery code. Null with no account or when the call fails. */
    suspend fun ensureRecovery(force: Boolean = false): String? = try {
        account?.ensureRecovery(force)
    } catch (e: AccountException) {
        null
    }

    /** Rename the account, or clear it. Returns the failure message, null on success. */
    suspend fun rename(name: String): String? = try {
        account?.rename(name)
        null
    } catch (e: AccountException) {
        e.message
    }

    /** Mint another invite code. */
    suspend fun invite(name: String): Result<NewInvite> = runCatching {
        // With no account, the !! throws, and runCatching returns that as a failed Result rather
        // than crashing.
        account!!.invite(name)
    }

    /** The accounts this account invited. Any failure reads as an empty list rather than an error. */
    suspend fun invites(): List<Invitee> = runCatching { account?.invites().orEmpty() }.getOrDefault(emptyList())

    /** Mint a fresh code in place of an existing one. */
    suspend fun resetInvite(id: String): Result<NewInvite> = runCatching {
        // As with invite, a missing account comes back as a failed Result.
        account!!.resetInvite(id)
    }

    /** Set the welcome note aside. */
    fun dismissWelcome() = account?.dismissWelcome()

    /** Sign out and drop the local data. */
    fun logout() {
        // The wipe is launched and not awaited, so it may still be running after logout returns.
        account?.logout()
        scope.launch(Dispatchers.IO) { store.wipe() }
    }

    /** Sync in the background, when signed in. Fire-and-forget. */
    fun syncSoon() {
        val sync = sync ?: return
        // This reads a snapshot of the account state when called. A sync is skipped, not queued,
        // while signed out.
        if (!accountState.value.loggedIn) return
        scope.launch(Dispatchers.IO) { sync.run() }
    }

    /** The app returned to the foreground: check the session, retry pending work, then sync. */
    fun resume() {
        // When signed out, pending assistant work is not retried either.
        if (!accountState.value.loggedIn) return
        scope.launch(Dispatchers.IO) {
            // A session the server refuses signs out (back to the login gate); any other failure
            // changes nothing.
            try { account?.refresh() } catch (e: Throwable) { if (e is AccountException && e.unauthorized) return@launch }
            // A failed retry must not stop the sync.
            try { assistant?.retryPending() } catch (_: Throwable) {}
            // This runs even when the retry above threw, since the catch swallows everything.
            sync?.run()
        }
    }

    fun entry(id: String) = store.entry(id)
    fun items(entryId: String) = store.items(entryId)

    /** Mark the decision the next line answers, or clear it with null. */
    fun askingAbout(item: Item?) {
        // Items without a decision use their own text as the question.
        _asking.value = item?.let { Asking(it.id, it.decision?.question ?: it.text) }
    }

    /** Forget the last reply. */
    fun clearReply() { _lastReply.value = null }

    /** Hand a typed line to the assistant, or store it as a raw entry when there is none. */
    fun addText(text: String, page: String = "timeline") {
        val t = text.trim()
        // Blank input returns before the open decision is taken, so it stays set.
        if (t.isEmpty()) return
        // Take the open decision, if any. Cleared either way: an answer that failed should not
        // silently retarget the next thought.
        val asking = _asking.value
        // This is cleared on the calling thread before the launch. A second line sent at once
        // therefore cannot answer the same decision.
        _asking.value = null
        scope.launch(Dispatchers.IO) {
            if (assistant == null) {
                val kind = if (t.matches(Regex("^https?://\\S+$"))) EntryKind.LINK else EntryKind.TEXT
                store.addEntry(kind, EntrySource.TYPED, t)
                syncSoon()
                return@launch
            }
            val reply = assistant.capture(t, asking = asking, page = page)
            // Only a Replied result replaces the held reply. Other results leave the previous
            // reply showing.
            if (reply is Handled.Replied) _lastReply.value = reply
            syncSoon()
        }
    }

    /** A decision item's answer row: the question rides in as context, the chosen label is the
        reply. */
    fun decide(item: Item, label: String) {
        // addText takes and clears this right away. If the label is blank, addText returns early
        // and the decision stays set.
        _asking.value = Asking(item.id, item.decision?.question ?: item.text)
        addText(label, page = "schedule")
    }

    /** Undo what an entry did. */
    fun undo(entryId: String) = scope.launch(Dispatchers.IO) {
        assistant?.undo(entryId)
        // The held reply is cleared even with no assistant, when nothing was undone.
        _lastReply.value = null
        syncSoon()
    }

    /** Run an entry through the assistant again. */
    fun retryEntry(id: String) = scope.launch(Dispatchers.IO) {
        assistant?.process(id)
        syncSoon()
    }

    /** What an entry already did. */
    fun applied(e: Entry) = assistant?.applied(e)

    /** A finished journal page, if the day has one. */
    fun journal(day: String) = store.journal(day)

    /** Every saved journal page. */
    fun journals(): List<Journal> = store.journals()

    /** Write (or rewrite) one journal page from its day's evidence. Null without an assistant. */
    suspend fun journalDraft(day: String, exclude: String? = null): Journal? {
        // A sync is requested even when no assistant exists and the result is null.
        val journal = assistant?.journalDraft(day, exclude)
        syncSoon()
        return journal
    }

    /** Save a journal page as the user wrote it. */
    fun saveJournal(day: String, text: String, mood: String?) = scope.launch(Dispatchers.IO) {
        assistant?.saveJournal(day, text, mood)
        syncSoon()
    }

    /** Remove a raw-log entry. A voice note routes through the voice path; a shot routes through
     *  dismissal. */
    fun deleteEntry(id: String) = scope.launch(Dispatchers.IO) {
        val e = store.entry(id)
        when {
            // An unknown id changes nothing, but a sync still runs below.
            e == null -> Unit
            e.kind == EntryKind.AUDIO -> voice?.delete(id)
            // The entry id is passed as the screenshot id.
            e.kind == EntryKind.IMAGE -> store.dismissScreenshot(id)
            else -> store.deleteEntry(id)
        }
        syncSoon()
    }

    // Toggle from the item view.
    fun completeItem(id: String) = scope.launch(Dispatchers.IO) { store.completeItem(id); syncSoon() }
    fun reopenItem(id: String) = scope.launch(Dispatchers.IO) { store.reopenItem(id); syncSoon() }

    /**
     * This is the current instant in ms, not the start of the day.
     */
    fun today() = clock.nowMs()

    /** A screenshot record, or null when no id is given. */
    fun screenshot(id: String?) = id?.let { store.screenshot(it) }

    /** The whole event by id. */
    fun event(id: String) = store.event(id)

    fun reject(id: String) = scope.launch(Dispatchers.IO) { pipeline.reject(id) }

    /** Un-file a placed event. */
    fun revert(id: String) = scope.launch(Dispatchers.IO) { pipeline.revert(id) }

    fun accept(inboxId: String, startAt: Long? = null) =
        scope.launch(Dispatchers.IO) { pipeline.acceptInbox(inboxId, startAt) }

    fun dismiss(inboxId: String) = scope.launch(Dispatchers.IO) { pipeline.dismissInbox(inboxId) }

    /** Change a placed event in place. */
    fun edit(e: TinyEvent, title: String, startAt: Long, endAt: Long, location: String?) = scope.launch(Dispatchers.IO) {
        val newTitle = title.trim()
        // A blank title drops the whole edit, times included, with no notice.
        if (newTitle.isEmpty()) return@launch
        runEdit(newTitle, e, startAt, endAt, location)
        syncSoon()
    }

    fun dismissScreenshots(shots: List<ScreenshotRecord>) = scope.launch(Dispatchers.IO) {
        dismissScreenshotRecords(shots)
        syncSoon() // dismissal edits rows sync pushes up
    }

    /** Clear the local store. */
    fun wipe() = scope.launch(Dispatchers.IO) { store.wipe() }
}
