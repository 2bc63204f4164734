/*
 * Checks TimeParse conversions between ISO-8601 text and epoch milliseconds. Text without an
 * offset is read in the given zone, an explicit offset overrides the zone, and bad text or a bad
 * zone gives null. iso writes the zone's offset, and localDate gives the zone's calendar day.
 */
package app.pelnotix.shots

import app.pelnotix.core.merge.TimeParse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TimeParseTest {
    private val sh = "Asia/Shanghai"
    private val march5At19Utc = 1_898_967_600_000L // 2030-03-05T19:00:00Z

    @Test
    fun offsetLessTextIsReadInTheZone() {
        // Shanghai is UTC+8, so 19:00 there is eight hours before 19:00 UTC; padding and seconds
        // are accepted.
        assertEquals(march5At19Utc - 8 * 3_600_000L, TimeParse.toEpochMs("2030-03-05T19:00", sh))
        assertEquals(march5At19Utc - 8 * 3_600_000L, TimeParse.toEpochMs(" 2030-03-05T19:00:00 ", sh))
        // A bare date means local midnight, nineteen hours before 19:00 on that day.
        assertEquals(march5At19Utc - 19 * 3_600_000L, TimeParse.toEpochMs("2030-03-05", "UTC"))
    }

    @Test
    fun anExplicitOffsetWinsOverTheZone() {
        assertEquals(march5At19Utc, TimeParse.toEpochMs("2030-03-05T19:00Z", sh))
        // 03:00 at +08:00 is 19:00 UTC the previous day, whatever zone is passed.
        assertEquals(march5At19Utc, TimeParse.toEpochMs("2030-03-06T03:00+08:00", "UTC"))
    }

    @Test
    fun unreadableTextOrZoneGivesNull() {
        assertNull(TimeParse.toEpochMs("明天晚上", sh))
        assertNull(TimeParse.toEpochMs("2030-03-05T19:00", "Mars/Base"))
    }

    @Test
    fun isoNamesTheZonesOffsetAndReadsBack() {
        val iso = TimeParse.iso(march5At19Utc, sh)
        assertEquals("2030-03-06T03:00:00+08:00", iso)
        // The written text reads back to the same instant.
        assertEquals(march5At19Utc, TimeParse.toEpochMs(iso, "UTC"))
        assertEquals("2030-03-05T14:00:00-05:00", TimeParse.iso(march5At19Utc, "America/New_York"))
    }

    @Test
    fun localDateIsTheZonesDay() {
        // One instant falls on the next day in Shanghai but on the same day in UTC.
        assertEquals("2030-03-06", TimeParse.localDate(march5At19Utc, sh))
        assertEquals("2030-03-05", TimeParse.localDate(march5At19Utc, "UTC"))
    }
}
