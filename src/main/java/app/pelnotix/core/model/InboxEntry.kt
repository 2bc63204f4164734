package app.pelnotix.core.model

/** 인박스 항목. */
data class InboxEntry(
    val id: String,
    val eventId: String?,
    val screenshotId: String,
    val reason: InboxReason,
    val action: EventAction,
    val note: String,
    val createdAt: Long,
)
