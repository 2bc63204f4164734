/*
 * Serializable pull result holding a revision, synced documents that default to empty, and an
 * optional next value.
 */
package app.pelnotix.core.sync

import kotlinx.serialization.Serializable

@Serializable
data class PullResponse(
    val rev: Long,
    val docs: List<SyncDoc> = emptyList(),
    val next: Long? = null
)
