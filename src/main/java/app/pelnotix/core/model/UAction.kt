/*
 * Holds one action as a serializable record: a required op string plus optional target, time,
 * text, item and choice fields.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to null or an empty options list, and targetId reads the key target_id.
 */
@Serializable
data class UAction(
    val op: String,
    @SerialName("target_id") val targetId: String? = null,
    val due: String? = null,
    val start: String? = null,
    val end: String? = null,
    val title: String? = null,
    val location: String? = null,
    val item: UItem? = null,
    val hint: String? = null,
    val question: String? = null,
    val options: List<String> = emptyList()
)
