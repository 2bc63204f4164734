/*
 * Immutable value for one voice note: recording time and length, nullable audio path and fail
 * reason, status, transcript, title, note and timestamps.
 */
package app.pelnotix.core.model

data class VoiceNote(
    val id: String,
    val recordedAt: Long,
    val durationMs: Long,
    val audioPath: String?,
    val status: VoiceStatus,
    val failReason: String?,
    val transcript: String,
    val title: String,
    val note: String,
    val createdAt: Long,
    val updatedAt: Long
)
