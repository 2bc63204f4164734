package app.pelnotix.core.db

/** Voice recording metadata: audio file, status and transcript. */
data class Voice_note(
    val id: String,
    val recorded_at: Long,
    val duration_ms: Long,
    val audio_path: String?,
    val status: String,
    val fail_reason: String?,
    val transcript: String,
    val title: String,
    val note: String,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
)
