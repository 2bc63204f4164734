/*
 * Describes a media item for JSON through kotlinx.serialization; asset_id, duration_ms and
 * thread_key are snake_case keys, and the others match their property names.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so input missing any key still decodes.
 */
@Serializable
data class MediaMeta(
    @SerialName("asset_id")    val assetId: String?   = null,
    @SerialName("duration_ms") val durationMs: Long?  = null,
                               val url: String?       = null,
                               val site: String?      = null,
                               val width: Int?        = null,
                               val height: Int?       = null,
    @SerialName("thread_key")  val threadKey: String? = null
)
