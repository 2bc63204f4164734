// Stands in for Android's calendar provider (CalendarContract, authority com.android.calendar), which
// Robolectric lacks: calendars, events, reminders in SQLite, for core/android/AndroidCalendar. As on
// Android, only a sync adapter may add a calendar, and an event an app deletes stays marked DELETED.
// Host: Robolectric.setupContentProvider(CalendarProviderStub::class.java, CalendarContract.AUTHORITY)
package stubs.android

import android.content.ContentValues
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Events

class CalendarProviderStub : SqlProvider(listOf(
    "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name, account_type, name, " +
        "calendar_displayName, calendar_color, calendar_access_level, ownerAccount, visible DEFAULT 1, sync_events DEFAULT 1, deleted DEFAULT 0)",
    "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id, title, description, eventLocation, " +
        "dtstart, dtend, allDay DEFAULT 0, eventTimezone, hasAlarm DEFAULT 0, deleted DEFAULT 0, dirty DEFAULT 0)",
    "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id, minutes, method)",
)) {
    override fun table(uri: Uri): String =
        uri.pathSegments.firstOrNull()?.takeIf { it in setOf("calendars", "events", "reminders") }
            ?: throw IllegalArgumentException("Unknown URL $uri")

    private fun syncAdapter(uri: Uri) = uri.getBooleanQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, false)

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        require(table(uri) != "calendars" || syncAdapter(uri)) { "Only sync adapters may write to $uri" }
        return super.insert(uri, values)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        if (table(uri) != "events" || syncAdapter(uri)) return super.delete(uri, selection, args)
        val (w, a) = where(uri, selection, args)
        return db.update("events", ContentValues().apply { put(Events.DELETED, 1); put(Events.DIRTY, 1) }, w, a)
    }
}
