package app.pelnotix.core.context

import app.pelnotix.core.model.ContactHint
import app.pelnotix.core.model.EventContext
import app.pelnotix.core.model.ThreadContext
import app.pelnotix.core.model.TinyEvent

/**
 * Everything the model gets about the current request: thread summary + recent lines,
 * linked existing events, recent events (for dedupe), contact hints.
 *
 * - [knownEvents]: the raw recent window (thread-linked events first, then the rest, capped) — the
 *   `existingEvents` scan set for dedupe/update.
 * - [events]: [knownEvents] projected to model-facing [EventContext]s.
 *
 * [thread] is null when no thread was found for the request.
 * [notes] carry user-visible reasons, including chat-title vs keyword lookup results.
 */
data class RequestContext(
    val thread: ThreadContext?,
    val events: List<EventContext>,
    val knownEvents: List<TinyEvent>,
    val contacts: List<ContactHint>,
    val notes: List<String> = emptyList(),
)
