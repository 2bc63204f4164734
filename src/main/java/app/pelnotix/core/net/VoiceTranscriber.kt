package app.pelnotix.core.net

import app.pelnotix.core.model.VoiceRequest

/**
 * Remote voice transcription seam.
 */
interface VoiceTranscriber {
    /**
     * Reports its outcome as a VoiceResult variant.
     */
    suspend fun transcribe(request: VoiceRequest): VoiceResult
}
