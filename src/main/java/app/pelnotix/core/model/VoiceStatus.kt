package app.pelnotix.core.model

/**
 * Статус голосовой заметки; [db] — значение, под которым статус хранится в базе.
 */
enum class VoiceStatus(val db: String) {
    /**
     * Stored strings must stay unchanged, or saved rows stop matching.
     */
    PENDING("pending"),
    DONE("done"),
    FAILED("failed"),
}
