package framework.helper

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * Schedules a reminder's notification for a wall-clock time and cancels it again; the reminder's
 * notificationId tells the alarms apart.
 */
class NotificationUtils {

    /**
     * At timeInMs (ms since 1970) NotificationPublisher posts a notification with title and text
     * that opens the app.
     */
    fun setNotification(timeInMs: Long, notificationId: Int, activity: Activity, text: String,
        title: String) {

        val builder = NotificationCompat.Builder(activity, NotificationPublisher.CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
        activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.let {
            builder.setContentIntent(PendingIntent.getActivity(activity, notificationId, it,
                PendingIntent.FLAG_UPDATE_CURRENT or immutable()))
        } // end let

        val intent = publisherIntent(activity, notificationId)
            .putExtra(NotificationPublisher.NOTIFICATION, builder.build())
        val pendingIntent = PendingIntent.getBroadcast(activity, notificationId, intent,
            PendingIntent.FLAG_CANCEL_CURRENT or immutable())
        alarmManager(activity).set(AlarmManager.RTC_WAKEUP, timeInMs, pendingIntent)

    } // end fun

    /**
     * Cancels the alarm of notificationId and removes its notification if already posted.
     */
    fun removeNotification(notificationId: Int, activity: Activity) {

        val pendingIntent = PendingIntent.getBroadcast(activity, notificationId,
            publisherIntent(activity, notificationId),
            PendingIntent.FLAG_NO_CREATE or immutable())
        if (pendingIntent != null) {
            alarmManager(activity).cancel(pendingIntent)
            pendingIntent.cancel()
        } // end if
        NotificationManagerCompat.from(activity).cancel(notificationId)

    } // end fun

    private fun publisherIntent(context: Context, notificationId: Int) =
        Intent(context, NotificationPublisher::class.java)
            .putExtra(NotificationPublisher.NOTIFICATION_ID, notificationId)

    private fun alarmManager(context: Context) =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun immutable() =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

} // end class
