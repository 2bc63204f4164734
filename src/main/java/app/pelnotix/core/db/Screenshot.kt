/*
 * Screenshot row that records an asset's source and taken_at time, a status string with an
 * optional fail_reason and a retry_count, and nullable OCR text, thumbnail path and thread key.
 */
package app.pelnotix.core.db

data class Screenshot(
    val id: String,
    val asset_id: String,
    val source: String,
    val taken_at: Long,
    val thread_key: String?,
    val status: String,
    val fail_reason: String?,
    val retry_count: Long,
    val ocr_text: String?,
    val thumbnail_path: String?,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?,
)
