/*
 * Groups changes with an optional question, options list and undone flag.
 */
package app.pelnotix.core

import kotlinx.serialization.Serializable

@Serializable
data class AppliedRecord(
    val changes: List<AppliedChange> = emptyList(),
    val question: String? = null,
    val options: List<String> = emptyList(),
    val undone: Boolean = false,
)
