package app.pelnotix.core.model

import kotlinx.serialization.Serializable

/**
 * Структурированный ответ для голосовой заметки: транскрипт, заголовок и текст заметки.
 * Любое поле может отсутствовать в ответе и тогда принимает пустую строку.
 */
@Serializable
data class VoiceResponse(
    val transcript: String = "",
    val title: String = "",
    val note: String = "",
)
