/*
 * Carries an understanding result through kotlinx.serialization, and every field has a default, so
 * absent keys give empty values, "note" as intent and a null thread.
 */
package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key raw_text fills rawText, and all other keys match their property names.
 */
@Serializable
data class UnderstandResponse(
    val intent: String = "note",
    val title: String = "",
    val summary: String = "",
    @SerialName("raw_text") val rawText: String = "",
    val items: List<UItem> = emptyList(),
    val thread: ThreadResult? = null,
    val actions: List<UAction> = emptyList(),
    val say: String = "",
    val draft: String = "",
)
