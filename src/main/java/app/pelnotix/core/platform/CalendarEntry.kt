package app.pelnotix.core.platform

/** 读取到的日历事件字段 */
data class CalendarEntry(
    val title: String, val startAt: Long, val endAt: Long,
    val allDay: Boolean, val location: String?
)
