package app.pelnotix.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Запись дневника.
 * [ownText] — текст «от себя». */
@Serializable
data class JournalMaterial(
    val day: String,
    val entries: List<JournalEntryLine> = emptyList(),
    val done: List<String> = emptyList(),
    val events: List<JournalEventLine> = emptyList(),
    val exclude: String? = null,
    @SerialName("own_text") val ownText: String? = null,
)
