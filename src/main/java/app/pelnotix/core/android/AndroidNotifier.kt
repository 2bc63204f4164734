/*
 * Posts a low-importance notification for each newly added event, and a tap opens the intent built
 * by openEvent. eventAdded returns without posting when the "notify_added" flag in the "pelnotix"
 * preferences is off (it defaults to on) or the notification permission is not granted.
 * eventId.hashCode() is both the PendingIntent request code and the notification id. A second
 * notice for the same event therefore replaces the first, and FLAG_UPDATE_CURRENT refreshes its
 * intent. setBadge does nothing.
 */
package app.pelnotix.core.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.pelnotix.core.platform.Notifier

// 新增日程通知（点击跳事件）；角标不做处理。

class AndroidNotifier(
    private val context: Context,
    private val openEvent: (String) -> Intent,
) : Notifier {
    private val channel = "added"

    /**
     * The channel is created at construction, before eventAdded posts to it.
     */
    init {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(channel, "记下的日程", NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun eventAdded(eventId: String, text: String) {
        if (!context.getSharedPreferences("pelnotix", Context.MODE_PRIVATE)
                .getBoolean("notify_added", true)) return
        // Without the grant, nothing is posted.
        if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) return
        val pi = PendingIntent.getActivity(
            context, eventId.hashCode(), openEvent(eventId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val n = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
            .setContentTitle("PelnoTix")
            .setContentText(text)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(eventId.hashCode(), n)
    }

    override fun setBadge(count: Int) {}
}
