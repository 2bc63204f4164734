/*
 * Bridges planned events into Android's calendar provider through the content resolver. Each
 * public operation runs on the IO dispatcher and turns a Planned value, its alarms and notes into
 * Events and Reminders rows. create finds or makes one local calendar, whose id is cached in
 * shared preferences, then inserts the event and its reminders. update and delete address the
 * event by the numeric id string that create returned, and fetch reads that row back as a
 * CalendarEntry.
 */
package app.pelnotix.core.android

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders

import androidx.core.content.ContextCompat

import app.pelnotix.core.merge.Planned
import app.pelnotix.core.platform.Alarm
import app.pelnotix.core.platform.CalendarEntry
import app.pelnotix.core.platform.CalendarGateway

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * System calendar gateway: writes real events into Android's calendar provider
 * under a local "PelnoTix" calendar. Reminders are attached as minute offsets
 * before the event (at-times are converted against the start time).
 *
 * Requires READ_CALENDAR + WRITE_CALENDAR.
 */
class AndroidCalendar(private val context: Context) : CalendarGateway {
    /**
     * Holds calendar_id across runs so that calendarId reuses one calendar instead of inserting a
     * new one on each create.
     */
    private val prefs = context.getSharedPreferences("pelnotix", Context.MODE_PRIVATE)
    private val resolver get() = context.contentResolver

    override fun hasAccess(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The provider only lets a sync adapter insert Calendars rows, so this URI carries that flag
     * plus an account name and type matching the inserted values. A local account type needs no
     * real sync account.
     */
    private fun asSyncAdapter(): Uri = Calendars.CONTENT_URI.buildUpon()
        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
        .appendQueryParameter(Calendars.ACCOUNT_NAME, "PelnoTix")
        .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
        .build()

    /** Returns (and lazily creates) the PelnoTix calendar id. */
    private fun calendarId(): Long? {
        // -1 means nothing is cached. A cached id is kept only while the provider still returns
        // its row; otherwise a new calendar is created and the cache is overwritten.
        val saved = prefs.getLong("calendar_id", -1L)
        if (saved > 0) {
            resolver.query(
                ContentUris.withAppendedId(Calendars.CONTENT_URI, saved),
                arrayOf(Calendars._ID), null, null, null,
            )?.use { if (it.moveToFirst()) return saved }
        }
        val values = ContentValues().apply {
            put(Calendars.ACCOUNT_NAME, "PelnoTix")
            put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(Calendars.NAME, "PelnoTix")
            put(Calendars.CALENDAR_DISPLAY_NAME, "PelnoTix")
            put(Calendars.CALENDAR_COLOR, 0xFF22201C.toInt())
            put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
            put(Calendars.OWNER_ACCOUNT, "PelnoTix")
            put(Calendars.VISIBLE, 1)
            put(Calendars.SYNC_EVENTS, 1)
        }
        // A failed insert yields null, which create turns into a null result.
        val uri = resolver.insert(asSyncAdapter(), values) ?: return null
        val id = ContentUris.parseId(uri)
        prefs.edit().putLong("calendar_id", id).apply()
        return id
    }

    private fun values(p: Planned, notes: String): ContentValues = ContentValues().apply {
        put(Events.TITLE, p.title)
        put(Events.DTSTART, p.startAt)
        put(Events.DTEND, p.endAt)
        put(Events.ALL_DAY, if (p.allDay) 1 else 0)
        // All-day events are stored in UTC, as the calendar provider expects for all-day rows,
        // while timed events keep their own zone.
        put(Events.EVENT_TIMEZONE, if (p.allDay) "UTC" else p.timezone)
        put(Events.EVENT_LOCATION, p.location)
        put(Events.DESCRIPTION, notes)
    }

    private fun setReminders(eventId: Long, p: Planned, alarms: List<Alarm>) {
        // Existing reminders are removed first so that an update replaces the set instead of
        // adding to it.
        resolver.delete(Reminders.CONTENT_URI, "${Reminders.EVENT_ID}=?", arrayOf(eventId.toString()))
        // An At alarm becomes minutes before start with truncating division. For example, a 10:00
        // start with an alarm at 9:30 gives 1,800,000 / 60,000 = 30. Alarms after the start go
        // negative and are dropped, and duplicates such as Before(30) plus that At alarm produce
        // one row.
        alarms.map { a ->
            when (a) {
                is Alarm.Before -> a.minutes
                is Alarm.At -> ((p.startAt - a.epochMs) / 60_000).toInt()
            }
        }.filter { it >= 0 }.distinct().forEach { minutes ->
            resolver.insert(
                Reminders.CONTENT_URI,
                ContentValues().apply {
                    put(Reminders.EVENT_ID, eventId)
                    put(Reminders.MINUTES, minutes)
                    put(Reminders.METHOD, Reminders.METHOD_ALERT)
                },
            )
        }
    }

    /**
     * Returns the new event id as a string, or null when permission is missing, no calendar is
     * available or the insert fails.
     */
    override suspend fun create(p: Planned, alarms: List<Alarm>, notes: String): String? =
        withContext(Dispatchers.IO) {
            if (!hasAccess()) return@withContext null
            val cal = calendarId() ?: return@withContext null
            // The calendar id is added here rather than in values because update reuses values and
            // leaves the event's calendar unchanged.
            val uri = resolver.insert(Events.CONTENT_URI, values(p, notes).apply {
                put(Events.CALENDAR_ID, cal)
            }) ?: return@withContext null
            val id = ContentUris.parseId(uri)
            setReminders(id, p, alarms)
            id.toString()
        }

    override suspend fun update(
        calendarId: String, p: Planned, alarms: List<Alarm>, notes: String,
    ): Boolean = withContext(Dispatchers.IO) {
        if (!hasAccess()) return@withContext false
        val id = calendarId.toLongOrNull() ?: return@withContext false
        val n = resolver.update(
            ContentUris.withAppendedId(Events.CONTENT_URI, id), values(p, notes), null, null,
        )
        // Zero updated rows means no event has that id, so reminders are left alone and false is
        // returned.
        if (n > 0) setReminders(id, p, alarms)
        n > 0
    }

    override suspend fun delete(calendarId: String): Boolean = withContext(Dispatchers.IO) {
        val id = calendarId.toLongOrNull() ?: return@withContext false
        // A non-numeric id returns false before any permission check. Short-circuiting means the
        // delete never runs without access.
        hasAccess() && resolver.delete(
            ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null,
        ) > 0
    }

    /**
     * Cursor indexes below follow the projection order, so index 5 is DELETED.
     */
    override suspend fun fetch(calendarId: String): CalendarEntry? = withContext(Dispatchers.IO) {
        val id = calendarId.toLongOrNull() ?: return@withContext null
        resolver.query(
            ContentUris.withAppendedId(Events.CONTENT_URI, id),
            arrayOf(Events.TITLE, Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.EVENT_LOCATION, Events.DELETED),
            null, null, null,
        )?.use { c ->
            // Rows flagged as deleted count as missing.
            if (!c.moveToFirst() || c.getInt(5) == 1) return@withContext null
            // A null title becomes an empty string and an empty location becomes null.
            CalendarEntry(
                title = c.getString(0) ?: "",
                startAt = c.getLong(1),
                endAt = c.getLong(2),
                allDay = c.getInt(3) == 1,
                location = c.getString(4)?.ifEmpty { null },
            )
        }
    }
}
