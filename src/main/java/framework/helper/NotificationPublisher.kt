package framework.helper

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import framework.base.R

/**
 * Receives the alarm that NotificationUtils schedules and posts the notification it carries under
 * NOTIFICATION with the id under NOTIFICATION_ID.
 */
class NotificationPublisher : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        val notification = intent.getParcelableExtra<Notification>(NOTIFICATION) ?: return
        val id = intent.getIntExtra(NOTIFICATION_ID, 0)
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannel(CHANNEL_ID,
                context.getString(R.string.reminder_channel), NotificationManager.IMPORTANCE_DEFAULT))
        } // end if
        notificationManager.notify(id, notification)

    } // end fun

    companion object {

        const val NOTIFICATION_ID = "notification-id"
        const val NOTIFICATION = "notification"
        const val CHANNEL_ID = "reminder"

    } // end companion

} // end class
