package app.pelnotix.core.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A link to a media item and how long it stays valid. */
@Serializable data class MediaLink(
    val id: String,
    val url: String,
    @SerialName("expires_in") val expiresIn: Int = 900,
)
