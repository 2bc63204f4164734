/*
 * Serializable question text paired with an id, whose JSON key is item_id.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Asking(
    @SerialName("item_id") val itemId: String,
    val question: String,
)
