/*
 * Request payload with a device id, audio as a string and recording metadata, serialized with
 * kotlinx.serialization.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName gives snake_case keys; when decoding, a missing format becomes wav and a missing
 * durationMs becomes null.
 */
@Serializable
data class VoiceRequest(
    @SerialName("device_id") val deviceId: String,
    val audio: String,
    val format: String = "wav",
    @SerialName("recorded_at") val recordedAt: String,
    @SerialName("duration_ms") val durationMs: Long? = null
)
