package host.stjin.cometin_betterrotation.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.app.NotificationCompat

import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.utils.NotificationUtils
import host.stjin.cometin_betterrotation.R
import host.stjin.cometin_betterrotation.service.RotationControlService

import java.util.Random

/**
 * Builds the module's notifications on a channel obtained from
 * NotificationUtils.createNotificationChannel. Two methods post permission prompts; tapping either
 * opens the overlay or write-settings screen for this package. Two other methods return, without
 * posting, ongoing notifications whose buttons send "stop" and either "full_orientation" or
 * "force_orientation" to RotationControlService. Each method fetches the channel before building,
 * so the only setup a caller needs is to construct the helper with a Context. The
 * NotificationManager is looked up once at construction and reused by every method.
 */
class NotificationHelper(
        private val context: Context) {
    /**
     * The system NotificationManager, cast from getSystemService. It is used both to create the
     * channel and to post notifications.
     */
    private var notificationManager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Posts a low-priority, auto-cancelling prompt whose tap opens the draw-over-other-apps
     * settings page for this package.
     */
    fun betterRotationNoDrawPermissions() {
        val notificationChannel =
                NotificationUtils.createNotificationChannel(
                        notificationManager,
                        "cometin_betterrotation",
                        context,
                        NotificationUtils.NotificationTypes.PERMISSIONS
                )

        // The "package:" data URI targets this app's own entry on the settings screen.
        val notificationIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
        // A random request code keeps this PendingIntent distinct from others built with different
        // codes. FLAG_UPDATE_CURRENT refreshes extras when the codes match.
        val notificationPendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(543254),
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification: NotificationCompat.Builder = NotificationCompat.Builder(context, notificationChannel)
                .setContentTitle(context.getString(R.string.notification_draw_permissions_required))
                .setContentText(context.getString(R.string.notification_draw_permissions_required_desc))
                .setSmallIcon(host.stjin.cometin.R.drawable.ic_screen_rotation_24px)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_draw_permissions_required_desc)))
                .setContentIntent(notificationPendingIntent)

        // The id comes from an integer resource, so posting again replaces the earlier prompt
        // instead of stacking a second one.
        notificationManager.notify(context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_draw_permissions_required), notification.build())
    }


    /**
     * Posts the matching prompt for the write-system-settings permission, with its own resource id
     * so it can coexist with the overlay prompt.
     */
    fun betterRotationNoWriteSettingsPermissions() {
        val notificationChannel =
                NotificationUtils.createNotificationChannel(
                        notificationManager,
                        "cometin_betterrotation",
                        context,
                        NotificationUtils.NotificationTypes.PERMISSIONS
                )

        val notificationIntent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
        notificationIntent.data = Uri.parse("package:${context.packageName}")
        // FLAG_ACTIVITY_NEW_TASK is added because the settings activity is launched from outside
        // any existing task.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val notificationPendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(543254),
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification: NotificationCompat.Builder = NotificationCompat.Builder(context, notificationChannel)
                .setContentTitle(context.getString(R.string.notification_write_settings_required))
                .setContentText(context.getString(R.string.notification_write_settings_required_desc))
                .setSmallIcon(host.stjin.cometin.R.drawable.ic_screen_rotation_24px)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_write_settings_required_desc)))
                .setContentIntent(notificationPendingIntent)

        notificationManager.notify(context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_write_settings_required_betterrotation), notification.build())
    }

    /**
     * Builds and returns a notification for the forced-rotation state without posting it. The
     * caller decides how to show it.
     */
    fun forceRotationForegroundNotification(): Notification {
        val notificationChannel =
                NotificationUtils.createNotificationChannel(
                        notificationManager,
                        "cometin_betterrotation",
                        context,
                        NotificationUtils.NotificationTypes.BACKGROUND
                )

        // Tapping the body opens ModuleActivity with the "module" extra set to this module's key.
        val notificationAppIntent = Intent(context, ModuleActivity::class.java)
        notificationAppIntent.putExtra("module", "cometin_betterrotation")
        val notificationAppPendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(543254),
                notificationAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        // This intent and the full_orientation intent below both use request code 0 and flags 0.
        // They still yield separate PendingIntents because their actions differ, and the action is
        // part of Intent equality.
        val notificationStopIntent = Intent(context, RotationControlService::class.java)
        notificationStopIntent.action = "stop"
        val notificationStopPendingIntent = PendingIntent.getService(context, 0, notificationStopIntent, 0)

        val notificationFullOrientationIntent = Intent(context, RotationControlService::class.java)
        notificationFullOrientationIntent.action = "full_orientation"
        val notificationFullOrientationIntentPendingIntent = PendingIntent.getService(context, 0, notificationFullOrientationIntent, 0)

        // setOngoing(true) with setAutoCancel(false) keeps the notification from being swiped away
        // or dismissed on tap. Leaving the state is done through the Stop action.
        val notification: NotificationCompat.Builder = NotificationCompat.Builder(context, notificationChannel)
                .setContentTitle(context.getString(R.string.notification_force_rotation))
                .setContentText(context.getString(R.string.notification_force_rotation_desc))
                .setSmallIcon(host.stjin.cometin.R.drawable.ic_screen_rotation_24px)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_force_rotation_desc)))
                .addAction(R.drawable.ic_close_24px, context.getString(R.string.stop), notificationStopPendingIntent)
                .addAction(host.stjin.cometin.R.drawable.ic_screen_rotation_24px, context.getString(R.string.full_orientation), notificationFullOrientationIntentPendingIntent)
                .setContentIntent(notificationAppPendingIntent)

        return notification.build()
    }

    /**
     * Mirror of forceRotationForegroundNotification for the full-rotation state. Its second button
     * sends "force_orientation" so the user can switch back.
     */
    fun fullRotationForegroundNotification(): Notification {
        val notificationChannel =
                NotificationUtils.createNotificationChannel(
                        notificationManager,
                        "cometin_betterrotation",
                        context,
                        NotificationUtils.NotificationTypes.BACKGROUND
                )

        val notificationAppIntent = Intent(context, ModuleActivity::class.java)
        notificationAppIntent.putExtra("module", "cometin_betterrotation")
        val notificationAppPendingIntent = PendingIntent.getActivity(
                context,
                Random().nextInt(543254),
                notificationAppIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationStopIntent = Intent(context, RotationControlService::class.java)
        notificationStopIntent.action = "stop"
        val notificationStopPendingIntent = PendingIntent.getService(context, 0, notificationStopIntent, 0)

        val notificationForceOrientationIntent = Intent(context, RotationControlService::class.java)
        notificationForceOrientationIntent.action = "force_orientation"
        val notificationForceOrientationPendingIntent = PendingIntent.getService(context, 0, notificationForceOrientationIntent, 0)

        // Differs from the forced variant only in its title and text strings and in the icon and
        // label of the second action.
        val notification: NotificationCompat.Builder = NotificationCompat.Builder(context, notificationChannel)
                .setContentTitle(context.getString(R.string.notification_full_rotation))
                .setContentText(context.getString(R.string.notification_full_rotation_desc))
                .setSmallIcon(host.stjin.cometin.R.drawable.ic_screen_rotation_24px)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_full_rotation_desc)))
                .addAction(R.drawable.ic_close_24px, context.getString(R.string.stop), notificationStopPendingIntent)
                .addAction(host.stjin.cometin.R.drawable.ic_stay_current_portrait_24px, context.getString(R.string.force_current_orientation), notificationForceOrientationPendingIntent)
                .setContentIntent(notificationAppPendingIntent)

        return notification.build()
    }
}
