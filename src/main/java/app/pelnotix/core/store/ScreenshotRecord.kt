/*
 * Holds one stored screenshot as an immutable value, with equality, hashing and copy generated
 * from every constructor property.
 */
package app.pelnotix.core.store

import app.pelnotix.core.model.ScreenshotSource
import app.pelnotix.core.model.ScreenshotStatus

data class ScreenshotRecord(
    val id: String,
    val assetId: String,
    val source: ScreenshotSource,
    val takenAt: Long,
    val threadKey: String?,
    val status: ScreenshotStatus,
    val failReason: String?,
    val retryCount: Int,
    val ocrText: String?,
    val thumbnailPath: String?,
    val createdAt: Long,
) {
    /**
     * Prints every property in declaration order, including ocrText and failReason in full, with
     * null fields shown as "null".
     */
    override fun toString(): String =
        "ScreenshotRecord(id=$id, assetId=$assetId, source=$source, takenAt=$takenAt, threadKey=$threadKey, " +
            "status=$status, failReason=$failReason, retryCount=$retryCount, ocrText=$ocrText, " +
            "thumbnailPath=$thumbnailPath, createdAt=$createdAt)"
}
