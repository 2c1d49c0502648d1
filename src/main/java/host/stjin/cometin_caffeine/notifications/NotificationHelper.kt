/*
 * Builds and posts the caffeine module's notifications through one NotificationManager taken from
 * the given Context. updateCaffeineForegroundNotification posts an ongoing notification titled
 * with the timer label, with Stop and Extend buttons that send those actions to TimerService, and
 * also hands a built copy back to the caller. lockActionFailedNotification posts a separate,
 * dismissible notice that opens the device admin settings, and dismissCaffeinePCNotification
 * cancels the ongoing one by its shared resource ID. Each post first asks NotificationUtils for a
 * channel ID of the matching type.
 */
package host.stjin.cometin_caffeine.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.utils.NotificationUtils
import host.stjin.cometin_caffeine.R
import host.stjin.cometin_caffeine.service.TimerService

import java.util.Random

class NotificationHelper(private val context: Context) {
    /**
     * Looked up once per helper; every method posts or cancels through it.
     */
    private var notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Posting again under the same resource ID replaces the shown notification rather than adding
     * one, and setOnlyAlertOnce keeps those replacements from alerting again.
     */
    fun updateCaffeineForegroundNotification(label: String): Notification {
        val channelId = NotificationUtils.createNotificationChannel(
            notificationManager = notificationManager,
            module_id = "cometin_caffeine",
            context = context,
            notificationTypes = NotificationUtils.NotificationTypes.BACKGROUND
        )

        // Tapping opens ModuleActivity with the extra "module" set to this module's ID.
        val notificationOnClickIntent = Intent(context, ModuleActivity::class.java)
        notificationOnClickIntent.putExtra("module", "cometin_caffeine")

        // The request code is random, so separate calls usually create separate PendingIntents
        // instead of updating one shared one.
        val pendingNotificationIntent = PendingIntent.getActivity(
            context,
            Random().nextInt(543254),
            notificationOnClickIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopIntent = Intent(context, TimerService::class.java)
        stopIntent.action = "stop"

        // Stop and extend share request code 0 but differ by action, and Intent equality counts
        // the action, so the system keeps them as two distinct PendingIntents.
        val pendingStopIntent = PendingIntent.getService(
            context,
            0,
            stopIntent,
            0
        )

        val extendIntent = Intent(context, TimerService::class.java)
        extendIntent.action = "extend"

        val pendingExtendIntent = PendingIntent.getService(
            context,
            0,
            extendIntent,
            0
        )

        val builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(context.getString(R.string.notification_caffeine_running_timer,label))
            .setContentText(context.getString(R.string.notification_caffeine_running_desc))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_local_cafe_24px)
            .setAutoCancel(false)
            .setOngoing(true) // preserve the notification and disallow the user from dismissing it.
            .setOnlyAlertOnce(true)
            .setPriority(Notification.PRIORITY_DEFAULT)
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_caffeine_running_desc)))
            .addAction(R.drawable.ic_close_24px, context.getString(R.string.stop), pendingStopIntent)
            .addAction(R.drawable.ic_timelapse_24px, context.getString(R.string.extend), pendingExtendIntent)
            .setContentIntent(pendingNotificationIntent)

        // The ID comes from a shared integer resource, the same one dismissCaffeinePCNotification
        // cancels.
        notificationManager.notify(
            context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_caffeine_notification_foreground),
            builder.build()
        )
        // A second Notification is built from the same builder for the caller, separate from the
        // one just posted.
        return builder.build()
    }


    fun lockActionFailedNotification() {
        val channelId = NotificationUtils.createNotificationChannel(
            notificationManager = notificationManager,
            module_id = "cometin_caffeine",
            context = context,
            notificationTypes = NotificationUtils.NotificationTypes.PERMISSIONS
        )

        val intent = Intent()
        // Targets the device admin screen in the system Settings app by explicit component name.
        intent.component = ComponentName("com.android.settings", "com.android.settings.DeviceAdminSettings")

        val pendingNotificationIntent = PendingIntent.getActivity(
            context,
            Random().nextInt(543254),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Unlike the timer notification, this one has minimum priority and auto-cancel, so it goes
        // away once tapped.
        val builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(context.getString(R.string.notification_device_admin_required))
            .setContentText(context.getString(R.string.notification_device_admin_required_desc))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_local_cafe_24px)
            .setPriority(Notification.PRIORITY_MIN)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_device_admin_required_desc)))
            .setContentIntent(pendingNotificationIntent)

        notificationManager.notify(
            context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_device_admin_required_caffeine),
            builder.build()
        )
    }


    fun dismissCaffeinePCNotification() {
        notificationManager.cancel(
            context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_caffeine_notification_foreground)
        )
    }

}
