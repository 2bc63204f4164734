/*
 * Defines a kotlinx-serializable request carrying an image, its OCR text and capture time, with
 * optional thread, contact and event context.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case SerialName keys fix the wire names; defaulted fields may be absent when decoding, but
 * image, ocrText and takenAt are required.
 */
@Serializable data class ExtractRequest(
  @SerialName("device_id") val deviceId: String? = null,
  val image: String,
  @SerialName("image_parts") val imageParts: List<String> = emptyList(),
  @SerialName("ocr_text") val ocrText: String,
  @SerialName("taken_at") val takenAt: String,
  val thread: ThreadContext? = null,
  val contacts: List<ContactHint> = emptyList(),
  val events: List<EventContext> = emptyList(),
)
