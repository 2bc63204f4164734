/*
 * Serializable push result holding a revision plus applied entries and conflicting documents, both
 * empty when absent.
 */
package app.pelnotix.core.sync

import kotlinx.serialization.Serializable

@Serializable
data class PushResponse(
    val rev: Long,
    val applied: List<Applied> = emptyList(),
    val conflicts: List<SyncDoc> = emptyList()
)
