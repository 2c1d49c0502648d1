/*
 * Builds and posts the shake actions module's notifications. Each method first creates or looks up
 * its channel through NotificationUtils and hands the returned ID to its builder.
 * shakeDetectorForeGroundNotification only returns its Notification, leaving the caller to post
 * it. The four alert methods post theirs at once under fixed resource IDs. When tapped, each alert
 * opens a different screen: the accessibility settings, this app's write-settings page, the module
 * screen, or the device admin list in the system Settings app.
 */
package host.stjin.cometin_shakeactions.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.utils.NotificationUtils
import host.stjin.cometin_shakeactions.R
import host.stjin.cometin_shakeactions.service.ShakeDetectorService
import java.util.Random

/**
 * Builds the module's notifications, all in the "cometin_shakeactions" channel group. The
 * foreground notification gets the BACKGROUND channel, while the alert notifications get PERMISSIONS.
 */
class NotificationHelper(private val context: Context) {
    /**
     * Fetched once per helper and shared by every method for channel creation and posting.
     */
    private var notificationManager: NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


    /**
     * The notification is ongoing, not auto-cancelled and at minimum priority, so it stays listed
     * quietly while the service runs.
     */
    fun shakeDetectorForeGroundNotification(): Notification {
        val notificationChannel =
            NotificationUtils.createNotificationChannel(
                notificationManager,
                "cometin_shakeactions",
                context, NotificationUtils.NotificationTypes.BACKGROUND
            )

        /* Create open app intent */
        val appIntent = Intent(context, ModuleActivity::class.java)
        // The extra tells ModuleActivity which module's page to show.
        appIntent.putExtra("module", "cometin_shakeactions")
        // A random request code keeps this PendingIntent apart from others built for the same
        // intent. With FLAG_UPDATE_CURRENT, a reused code would have its extras replaced instead.
        val pendingIntent = PendingIntent.getActivity(
            context,
            Random().nextInt(543254),
            appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )


        // The stop button sends the "stop" action to ShakeDetectorService through a service
        // PendingIntent with request code 0, so repeated builds share one PendingIntent.
        val stopIntent = Intent(context, ShakeDetectorService::class.java)
        stopIntent.action = "stop"
        val stopPendingIntent: PendingIntent =
            PendingIntent.getService(context, 0, stopIntent, 0)


        /* Create notification builder */
        val builder = NotificationCompat.Builder(context, notificationChannel)

        /* Set appropiate defaults for the notification */
        return builder
            .setContentTitle(context.getString(R.string.shakeaction_active))
            .setContentText(context.getString(R.string.shakeaction_active_desc))
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.shakeaction_active_desc)))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_icons8_shake_phone)
            .setAutoCancel(false)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .addAction(R.drawable.ic_close_24px, context.getString(R.string.stop), stopPendingIntent)
            .setContentIntent(pendingIntent)
            .build()
    }

    /**
     * A high-priority alert that cancels itself on tap and opens the system accessibility settings
     * list.
     */
    fun noAccessibilityNotification() {
        val notificationChannel =
            NotificationUtils.createNotificationChannel(
                notificationManager,
                "cometin_shakeactions",
                context,
                NotificationUtils.NotificationTypes.PERMISSIONS
            )

        val appIntent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        val pendingIntent = PendingIntent.getActivity(
            context,
            Random().nextInt(543254),
            appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Built and posted in one step and nothing is returned, so afterwards the alert can only
        // be reached by its notification ID.
        val builder = NotificationCompat.Builder(context, notificationChannel)
            .setContentTitle(context.getString(R.string.accessibility_service_required))
            .setContentText(context.getString(R.string.notification_accessibility_required_desc))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_icons8_shake_phone)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_accessibility_required_desc)))
            .setContentIntent(pendingIntent)

        // The ID comes from an integer resource, so posting again replaces the earlier alert
        // instead of adding another.
        notificationManager?.notify(
            context.getResources().getInteger(host.stjin.cometin.R.integer.ID_notification_accessibility_required_shakeactions),
            builder.build()
        )
    }

    fun noModifySystemSettingsNotification() {
        val notificationChannel =
            NotificationUtils.createNotificationChannel(
                notificationManager,
                "cometin_shakeactions",
                context,
                NotificationUtils.NotificationTypes.PERMISSIONS
            )

        // The package URI opens this app's own entry on the modify-system-settings screen rather
        // than the full list. FLAG_ACTIVITY_NEW_TASK lets it start outside any existing activity
        // task.
        val appIntent = Intent(
            Settings.ACTION_MANAGE_WRITE_SETTINGS,
            Uri.parse("package:" + context.packageName)
        )
        appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pendingIntent = PendingIntent.getActivity(
            context,
            Random().nextInt(543254),
            appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(context, notificationChannel)
            .setContentTitle(context.getString(R.string.notification_write_settings_required))
            .setContentText(context.getString(R.string.notification_write_settings_required_desc))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_icons8_shake_phone)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_write_settings_required_desc)))
            .setContentIntent(pendingIntent)

        notificationManager?.notify(
            context.getResources().getInteger(host.stjin.cometin.R.integer.ID_notification_write_settings_required_shakeactions),
            builder.build()
        )
    }
    /**
     * Same alert shape as the permission alerts, but tapping it opens the module's page in
     * ModuleActivity instead of a settings screen.
     */
    fun noCommandNotification() {
        val notificationChannel =
            NotificationUtils.createNotificationChannel(
                notificationManager,
                "cometin_shakeactions",
                context,
                NotificationUtils.NotificationTypes.PERMISSIONS
            )

        /* Create open app intent */
        val appIntent = Intent(context, ModuleActivity::class.java)
        appIntent.putExtra("module", "cometin_shakeactions")
        val pendingIntent = PendingIntent.getActivity(
            context,
            Random().nextInt(543254),
            appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(context, notificationChannel)
            .setContentTitle(context.getString(R.string.notification_no_action))
            .setContentText(context.getString(R.string.notification_no_action_desc))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_icons8_shake_phone)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_no_action_desc)))
            .setContentIntent(pendingIntent)

        // Posted under its own resource ID, separate from the permission alerts, so it can appear
        // alongside them.
        notificationManager?.notify(
            context.getResources().getInteger(host.stjin.cometin.R.integer.ID_notification_no_action_desc_shakeactions),
            builder.build()
        )
    }

    fun shakeActionsNoDeviceAdminNotification() {
        val notificationChannel =
            NotificationUtils.createNotificationChannel(
                notificationManager,
                "cometin_shakeactions",
                context,
                NotificationUtils.NotificationTypes.PERMISSIONS
            )

        // An explicit component in the system Settings package, aimed at its device admin list
        // rather than at a public settings action.
        val appIntent =
            Intent().setComponent(
                ComponentName(
                    "com.android.settings",
                    "com.android.settings.DeviceAdminSettings"
                )
            )
        val pendingIntent = PendingIntent.getActivity(
            context,
            Random().nextInt(543254),
            appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(context, notificationChannel)
            .setContentTitle(context.getString(R.string.notification_device_admin_required))
            .setContentText(context.getString(R.string.notification_device_admin_required_desc))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_icons8_shake_phone)
            .setAutoCancel(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_device_admin_required_desc)))
            .setContentIntent(pendingIntent)

        // As with the other alerts, a repeat post replaces the earlier one under this ID.
        notificationManager?.notify(
            context.getResources().getInteger(host.stjin.cometin.R.integer.ID_notification_device_admin_required_desc_shakeactions),
            builder.build()
        )
    }
}
