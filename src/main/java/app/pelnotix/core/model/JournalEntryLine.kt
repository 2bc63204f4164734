package app.pelnotix.core.model

import kotlinx.serialization.Serializable

/**
 * One journal entry line together with its raw text.
 */
@Serializable
data class JournalEntryLine(val kind: String = "", val title: String = "", val summary: String = "", val raw: String = "")
