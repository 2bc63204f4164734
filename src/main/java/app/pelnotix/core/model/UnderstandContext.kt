/*
 * Immutable, serializable bundle of optional context fields, all defaulting to null or an empty
 * list.
 */
package app.pelnotix.core.model

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept input that omits any field.
 */
@Serializable
data class UnderstandContext(
    val thread: ThreadContext? = null,
    val contacts: List<ContactHint> = emptyList(),
    val events: List<EventContext> = emptyList(),
    val items: List<KnownItem> = emptyList(),
    val page: String? = null,
    val asking: Asking? = null,
)
