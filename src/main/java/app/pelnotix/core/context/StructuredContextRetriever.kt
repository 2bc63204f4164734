package app.pelnotix.core.context

import app.pelnotix.core.merge.TimeParse
import app.pelnotix.core.model.ContactHint
import app.pelnotix.core.model.EventContext
import app.pelnotix.core.model.Line
import app.pelnotix.core.model.ThreadContext
import app.pelnotix.core.model.TinyEvent
import app.pelnotix.core.platform.ContactsGateway
import app.pelnotix.core.store.Clock
import app.pelnotix.core.store.SearchTokenizer
import app.pelnotix.core.store.Store
import app.pelnotix.core.store.ThreadRecord

/**
 * Offline-first context assembly: pulls the relevant event window from the store and joins it with
 * contact aliases + (gracefully-degrading) address-book matches.
 *
 * Window strategy (defaults): the thread's last 5 events, plus up to 10 other recent events (by
 * `updated_at` in the last week or `start_at` from one day ago to two weeks ahead) so dedupe can
 * catch repost-as-update across threads. They all form `existingEvents` (for merging); only the
 * thread's own recent lines populate [ThreadContext.recentLines].
 */
class StructuredContextRetriever(
    private val store: Store,
    private val contacts: ContactsGateway,
    private val clock: Clock,
    private val summaryLines: Int = 20,
    private val threadEvents: Int = 5,
    private val otherEvents: Int = 10,
) : ContextRetriever {

    override suspend fun retrieve(threadKey: String?, ocrText: String, looksLikeChat: Boolean): RequestContext {
        val now = clock.nowMs()
        var t: ThreadRecord? = threadKey?.let { store.thread(it) }
        val notes = mutableListOf<String>()
        if (threadKey == null) {
            notes += "没认出对话名"
        } else if (t != null) {
            notes += "按对话名找到已有对话「${t.title}」"
        } else {
            // substringAfter returns the whole key when it has no ':'.
            notes += "新对话「${threadKey.substringAfter(':')}」，没有历史"
        }
        val threadLinked = t?.let { store.eventsByThread(it.id, threadEvents) }.orEmpty()

        // Each query is capped at otherEvents, so up to 20 by default before the merge. distinctBy
        // keeps the updated-since copy. Events already thread-linked are dropped, then the list is
        // cut back to otherEvents.
        val recentFallback = (
            store.eventsUpdatedSince(now - WEEK, otherEvents) +
                store.eventsStartingBetween(now - DAY, now + 2 * WEEK, otherEvents)
            )
            .distinctBy { it.id }
            .filter { ev -> threadLinked.none { it.id == ev.id } }
            .take(otherEvents)
        val searchLinked = if (threadKey == null) {
            val hits = store.search(ocrText, 10)
            // Only the highest-ranked thread hit counts. Later thread hits are ignored.
            val best = hits.firstOrNull { it.first == REF_THREAD }
                ?.let { store.threadById(it.second) }
            if (best != null) {
                val terms = SearchTokenizer.matchedTerms(ocrText, "${best.title} ${best.summary}")
                if (looksLikeChat) {
                    notes += "关键词匹配到对话「${best.title}」，命中：${terms.joinToString("、")}"
                    // A keyword match on a chat screenshot is adopted as the request's thread.
                    t = best
                } else {
                    notes += "关键词能匹配到「${best.title}」（命中：${terms.joinToString("、")}），但这张不像聊天截图，没有采用"
                }
            } else {
                notes += "关键词也没匹配到任何对话"
            }
            hits
                .filter { it.first == REF_EVENT }
                .mapNotNull { store.event(it.second) }
                .filter { ev -> (threadLinked + recentFallback).none { it.id == ev.id } }
        } else {
            emptyList()
        }
        // distinctBy keeps the first occurrence, so thread-linked events outrank search hits, and
        // both outrank the fallback. Capped at 15 by default.
        val knownEvents = (threadLinked + searchLinked + recentFallback)
            .distinctBy { it.id }
            .take(threadEvents + otherEvents)

        // Uses t after any keyword adoption, so an adopted thread still supplies summary and
        // lines.
        val threadCtx = t?.let {
            ThreadContext(
                key = it.key,
                summary = it.summary,
                recentLines = store.recentLines(it.id, summaryLines).map { (s, txt) -> Line(s, txt) },
            )
        }

        return RequestContext(
            thread = threadCtx,
            events = knownEvents.map { it.toContext() },
            knownEvents = knownEvents,
            contacts = contactHints(ocrText),
            notes = notes,
        )
    }

    /**
     * Parse-time contact resolution: known aliases visible on screen (local store), plus address-book
     * names that correlate with the OCR text (best-effort; a failing lookup contributes nothing).
     */
    private suspend fun contactHints(ocrText: String): List<ContactHint> {
        val knownAliases = store.aliases()
        val fromStore = knownAliases.entries
            .filter { ocrText.contains(it.key) }
            .associate { it.key to it.value }
            .map { ContactHint(alias = it.key, name = it.value) }
        // A throwing address-book lookup yields no hints instead of failing the request.
        val fromBook = runCatching { contacts.match(ocrText) }.getOrDefault(emptyList())
        // Store aliases come first, so they win over address-book hints with the same alias.
        return (fromStore + fromBook).distinctBy { it.alias }.take(10)
    }

    companion object {
        /**
         * 86,400,000 ms.
         */
        const val DAY = 24 * 60 * 60_000L
        const val WEEK = 7 * DAY
        const val REF_THREAD = "thread"
        const val REF_EVENT = "event"

        fun TinyEvent.toContext() = EventContext(
            id = id,
            title = title,
            start = TimeParse.iso(startAt, timezone),
            end = TimeParse.iso(endAt, timezone),
            location = location,
            people = people,
            evidence = evidence.take(4),
        )
    }
}
