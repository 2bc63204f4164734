/*
 * Converts between ISO-8601 text and epoch milliseconds, resolving offset-less text against a
 * named time-zone id, and renders epoch times back as local dates, wall-clock times or
 * offset-stamped ISO text.
 */
package app.pelnotix.core.merge

import kotlin.math.abs
import kotlin.time.Instant
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime

object TimeParse {
    /**
     * Matches a minute-precision time only when just an optional offset follows, so "T09:30+08:00"
     * becomes "T09:30:00+08:00" while "T09:30:15" is left alone.
     */
    private val noSeconds = Regex("T(\\d{2}):(\\d{2})(?=([+-]\\d{2}:?\\d{2}|Z)?$)")
    private val hasOffset = Regex("([+-]\\d{2}:?\\d{2}|Z)$")

    /** Parse ISO text with offset, or offset-less against [zone] → epoch ms. Null if unparseable. */
    fun toEpochMs(iso: String, zone: String): Long? = runCatching {
        var s = iso.trim()
        // allow date-only
        if (s.length == 10) s += "T00:00"
        // allow HH:mm (no seconds) before an optional offset.
        s = noSeconds.replace(s) { "T${it.groupValues[1]}:${it.groupValues[2]}:00" }
        // Text ending in Z or a numeric offset fixes its own instant; otherwise the wall-clock
        // time is placed in the zone, and any parse error or unknown zone id yields null.
        if (hasOffset.containsMatchIn(s)) {
            Instant.parse(s).toEpochMilliseconds()
        } else {
            LocalDateTime.parse(s).toInstant(TimeZone.of(zone)).toEpochMilliseconds()
        }
    }.getOrNull()

    fun localDate(epochMs: Long, zone: String): String =
        Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(TimeZone.of(zone)).date.toString()

    fun localDateTime(epochMs: Long, zone: String): LocalDateTime =
        Instant.fromEpochMilliseconds(epochMs).toLocalDateTime(TimeZone.of(zone))

    /** Format as ISO-8601 text with offset for [zone]. */
    fun iso(epochMs: Long, zone: String): String {
        val ldt = localDateTime(epochMs, zone)
        // Reading the local wall time as if it were UTC puts it 480 minutes later in a +08:00
        // zone, giving "+08:00".
        val offsetMin =
            -(epochMs - ldt.toInstant(TimeZone.UTC).toEpochMilliseconds()) / 60000L
        val sign = if (offsetMin >= 0) "+" else "-"
        val a = abs(offsetMin)
        // Whole-minute times print as 16 characters and gain ":00"; longer ones are cut to whole
        // seconds.
        return ldt.toString().let { s -> if (s.length == 16) "$s:00" else s.take(19) } +
            sign + (a / 60).toString().padStart(2, '0') + ":" + (a % 60).toString().padStart(2, '0')
    }
}
