package app.pelnotix.core.model

import kotlinx.serialization.Serializable

/** 이력 한 줄(시각과 텍스트). */
@Serializable
data class HistoryEntry(val at: Long, val text: String)
