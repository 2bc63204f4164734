package app.pelnotix.core.net

import app.pelnotix.core.model.VoiceResponse

/**
 * Outcome of a transcription: success, quota hit, or failure with retry hint.
 */
sealed interface VoiceResult {
    data class Ok(
        val response: VoiceResponse,
        /** Model the server reported (x-model header, null if absent). */
        val model: String? = null,
    ) : VoiceResult
    data class QuotaExceeded(val resetsAt: String?) : VoiceResult
    data class Failed(val reason: String, val retryable: Boolean) : VoiceResult
}
