// Part of the model stand-in (Model.kt): dates and times named in a line, read against the request's
// own time. The app's DateCues decides whether a line has a cue at all.
package stubs.server

import app.pelnotix.core.analysis.DateCues
import java.time.*
import java.time.format.DateTimeFormatter

internal object Cues {
    private const val N = "[零一二两三四五六七八九十\\d]"
    private val full = Regex("(\\d{4})[-/.年](\\d{1,2})[-/.月](\\d{1,2})[日号]?")
    private val md = Regex("($N{1,3})月($N{1,3})[日号]?|(?<!\\d)(\\d{1,2})/(\\d{1,2})(?!\\d)")
    private val week = Regex("(下下|下|这|本|上)?(周|星期|礼拜)([一二三四五六日天1-7])")
    private val rel = Regex("大后天|后天|明天|明晚|明早|明儿|今天|今晚|今早|今儿|周末|月底|下周")
    private val dayNo = Regex("(?<![\\d月])($N{1,3})号")
    private val clock = Regex("(?<!\\d)([01]?\\d|2[0-3])[:：]([0-5]\\d)(?!\\d)")
    private val spoken = Regex("($N{1,3})点(半|一刻|三刻|\\d{1,2}分?|$N{1,3}分)?")
    private val parts = linkedMapOf("凌晨" to 5, "早上" to 8, "今早" to 8, "明早" to 8, "上午" to 9, "中午" to 12,
        "午饭" to 12, "下午" to 15, "傍晚" to 18, "晚上" to 19, "今晚" to 19, "明晚" to 19, "夜里" to 21)
    private val late = Regex("下午|傍晚|晚上|今晚|明晚|夜里")
    private val early = Regex("凌晨|早上|上午|今早|明早")
    private val words = listOf(full, md, week, rel, dayNo, clock, spoken, Regex(parts.keys.joinToString("|") + "|改天|下个月"))

    /** 12, "十二", "两" → numbers. */
    fun num(s: String): Int? = s.toIntOrNull() ?: run {
        fun d(x: String): Int? = if (x.isEmpty()) null else x.fold(0) { a, c -> a * 10 + ("零一二三四五六七八九".indexOf(c).takeIf { it >= 0 } ?: return null) }
        val t = s.replace('两', '二')
        val i = t.indexOf('十')
        if (i < 0) d(t) else (d(t.take(i)) ?: 1) * 10 + (d(t.drop(i + 1)) ?: 0)
    }

    fun date(t: String, today: LocalDate): LocalDate? = runCatching {
        val monday = today.minusDays(today.dayOfWeek.value - 1L)
        full.find(t)?.groupValues?.let { return@runCatching LocalDate.of(it[1].toInt(), it[2].toInt(), it[3].toInt()) }
        md.find(t)?.groupValues?.filter { it.isNotEmpty() }?.let { g ->
            val d = LocalDate.of(today.year, num(g[1])!!, num(g[2])!!)
            return@runCatching if (d < today.minusDays(30)) d.plusYears(1) else d
        }
        week.find(t)?.groupValues?.let { g ->
            val w = g[3].toIntOrNull() ?: ("一二三四五六日".indexOf(g[3].replace('天', '日')) + 1)
            return@runCatching when (g[1]) {
                "" -> today.plusDays(((w - today.dayOfWeek.value + 7) % 7).toLong())
                "上" -> monday.plusDays(w - 8L)
                else -> monday.plusDays(7L * g[1].count { it == '下' } + w - 1)
            }
        }
        rel.find(t)?.value?.let { v ->
            return@runCatching when (v) {
                "大后天" -> today.plusDays(3)
                "后天" -> today.plusDays(2)
                "周末" -> monday.plusDays(5)
                "月底" -> today.withDayOfMonth(today.lengthOfMonth())
                "下周" -> monday.plusDays(7)
                else -> today.plusDays(if (v[0] == '明') 1 else 0)
            }
        }
        dayNo.find(t)?.groupValues?.let { g -> today.withDayOfMonth(num(g[1])!!).let { if (it < today) it.plusMonths(1) else it } }
    }.getOrNull()

    fun time(t: String): LocalTime? = runCatching {
        fun h(x: Int) = if ((late.containsMatchIn(t) && x < 12) || ("中午" in t && x < 6)) x + 12 else x
        clock.find(t)?.groupValues?.let { return@runCatching LocalTime.of(h(it[1].toInt()), it[2].toInt()) }
        spoken.find(t)?.groupValues?.let { g ->
            val min = when (g[2]) { "半" -> 30; "一刻" -> 15; "三刻" -> 45; "" -> 0; else -> num(g[2].removeSuffix("分")) ?: 0 }
            // A bare "5点" is in the afternoon unless the line says morning.
            val hour = h(num(g[1])!!).let { if (it in 1..6 && !early.containsMatchIn(t)) it + 12 else it }
            return@runCatching LocalTime.of(hour % 24, min)
        }
        parts.entries.firstOrNull { it.key in t }?.let { LocalTime.of(it.value, 0) }
    }.getOrNull()

    /** [start] is ISO with the base's offset, a bare date when [allDay], or null when no day is named. */
    class When(val start: String?, val allDay: Boolean, val confidence: Double)

    /** Null when [t] has no date or time cue. A time without a day falls on [day]. */
    fun at(t: String, base: OffsetDateTime, day: LocalDate = base.toLocalDate()): When? {
        if (!DateCues.hasDate(t) && !DateCues.hasTime(t)) return null
        val d = date(t, base.toLocalDate())
        val tm = time(t)
        val confidence = 0.6 + (if (d != null) 0.15 else 0.0) + (if (tm != null) 0.15 else 0.0)
        return when {
            tm != null -> When((d ?: day).atTime(tm).atOffset(base.offset).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME), false, confidence)
            else -> When(d?.toString(), d != null, confidence)
        }
    }

    /** [t] without its date and time words and outer punctuation. */
    fun strip(t: String) = words.fold(t) { s, r -> r.replace(s, "") }.trim { it.isWhitespace() || it in "，,。.！!？?~～、：:" }
}
