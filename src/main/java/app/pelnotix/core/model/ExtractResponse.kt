/*
 * Decoded extraction result; absent fields default to kind "other", no thread and no actions.
 */
package app.pelnotix.core.model

import kotlinx.serialization.Serializable

@Serializable
data class ExtractResponse(
    val kind: String = "other",
    val thread: ThreadResult? = null,
    val actions: List<EventAction> = emptyList(),
)
