package app.pelnotix.core.merge

import app.pelnotix.core.model.Category

/**
 * 待写入的事件草案——一次合并决策中“将要成为的事件”。
 */
data class Planned(
    val title: String,
    val category: Category,
    val startAt: Long,
    val endAt: Long,
    val allDay: Boolean,
    val timezone: String,
    val location: String?,
    val people: List<String>,
    val evidence: List<String>,
    val confidence: Double,
)
