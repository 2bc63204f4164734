/*
 * Derives weekday, month, clock, date-key, range and relative-age strings from epoch milliseconds.
 * Every field comes from the same zone conversion, so all outputs agree on the day.
 */
package app.pelnotix.ui

import app.pelnotix.core.merge.TimeParse
import kotlinx.datetime.LocalDateTime

// ----- 中文友好的时间/日期格式化：统一用 Asia/Shanghai，走 kotlinx-datetime。
//
// 统一在这里用 TimeParse.localDateTime 做 epochMs→LocalDateTime。

const val ZONE = "Asia/Shanghai" // 展示/输入统一用上海时间

private val weekdays = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")
private val months = listOf("一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月")

fun ldt(ms: Long): LocalDateTime = TimeParse.localDateTime(ms, ZONE)

fun weekday(ms: Long): String = weekdays[ldt(ms).dayOfWeek.ordinal] // DayOfWeek: Monday→ordinal 0

fun monthName(ms: Long): String = months[ldt(ms).month.ordinal]

fun monthNumber(ms: Long): Int = ldt(ms).month.ordinal + 1

fun dayOfMonth(ms: Long): Int = ldt(ms).day

fun hm(ms: Long): String {
    val t = ldt(ms)
    return "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"
}

fun dateKey(ms: Long): String = TimeParse.localDate(ms, ZONE)

fun timeRange(start: Long, end: Long, allDay: Boolean): String = when {
    allDay -> "全天"
    // Spans of one minute or less show only the start time, and so does an end before the start;
    // for example, 09:00 to 09:01 gives 09:00.
    end - start <= 60_000 -> hm(start)
    else -> "${hm(start)} – ${hm(end)}"
}

fun ago(now: Long, then: Long): String {
    // Integer division truncates, so 90 minutes gives 1 小时前. A future then makes the difference
    // negative, so it shows 刚刚.
    val diffMin = (now - then) / 60000
    return when { diffMin < 1 -> "刚刚"; diffMin < 60 -> "${diffMin} 分钟前"; diffMin < 1440 -> "${diffMin / 60} 小时前"; else -> "${monthNumber(then)}/${dayOfMonth(then)}" }
}
