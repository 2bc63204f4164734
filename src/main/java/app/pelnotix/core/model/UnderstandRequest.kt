package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 理解请求的上送 payload。
 */
@Serializable
data class UnderstandRequest(
    val kind: String,
    @SerialName("captured_at") val capturedAt: String,
    val image: String? = null,
    // 图片分块列表，默认为空。
    @SerialName("image_parts") val imageParts: List<String> = emptyList(),
    @SerialName("ocr_text") val ocrText: String = "", // OCR 文字（可为空）
    val audio: String? = null,
    val format: String = "wav",
    @SerialName("duration_ms") val durationMs: Long? = null,
    val url: String? = null,
    val text: String? = null,
    val context: UnderstandContext = UnderstandContext(),
    val journal: JournalMaterial? = null,
)
