/*
 * Builds this module's notifications. Two alerts are posted directly, one when
 * notification-listener access is missing and one when draw-over-apps permission is missing. An
 * ongoing status notification is returned rather than posted, and its caller decides how to show
 * it. Each method first gets a channel ID from NotificationUtils for "cometin_ambientdisplay",
 * then wraps an Intent in a PendingIntent and builds a minimum-priority notification with big
 * text.
 */
package host.stjin.cometin_ambientdisplay.notifications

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
import host.stjin.cometin_ambientdisplay.R
import java.util.Random

class NotificationHelper(private val context: Context) {

    /**
     * Fetched once at construction and shared by all three methods.
     */
    private var notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun ambientDisplayNoNotificationAccessPermissions() {
        val channelId = NotificationUtils.createNotificationChannel(
            notificationManager,
            "cometin_ambientdisplay",
            context,
            NotificationUtils.NotificationTypes.PERMISSIONS
        )
        // This action opens the system list of notification listener apps, where the user can
        // grant this module access.
        val listenerSettings = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
        // The random request code lies in 0 until 543254. PendingIntents with equal intents and
        // equal codes are the same object, so FLAG_UPDATE_CURRENT updates the existing one in that
        // case.
        val pendingIntent =
            PendingIntent.getActivity(context, Random().nextInt(543254), listenerSettings, PendingIntent.FLAG_UPDATE_CURRENT)
        // Auto-cancel removes the alert once the user taps it to open the settings screen.
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(context.getString(R.string.notification_notification_access_permissions_required))
            .setContentText(context.getString(R.string.notification_notification_access_permissions_required_desc))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_icons8_push_notifications)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(context.getString(R.string.notification_notification_access_permissions_required_desc))
            )
            .setContentIntent(pendingIntent)
        // The ID comes from an integer resource, so posting again replaces the earlier alert
        // instead of adding a second one.
        notificationManager.notify(
            context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_notification_access_permissions_required_ambient_display),
            builder.build()
        )
    }

    fun ambientDisplayNoDrawPermissions() {
        val channelId = NotificationUtils.createNotificationChannel(
            notificationManager,
            "cometin_ambientdisplay",
            context,
            NotificationUtils.NotificationTypes.PERMISSIONS
        )
        // The package URI limits the overlay permission screen to this app. The rest follows the
        // same pattern as the listener alert, with its own resource ID.
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + context.packageName)
        )

        val pendingIntent =
            PendingIntent.getActivity(context, Random().nextInt(543254), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(context.getString(R.string.notification_draw_permissions_required))
            .setContentText(context.getString(R.string.notification_draw_permissions_required_desc))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_icons8_push_notifications)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(context.getString(R.string.notification_draw_permissions_required_desc))
            )
            .setContentIntent(pendingIntent)
        notificationManager.notify(
            context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_draw_permissions_required_ambient_display),
            builder.build()
        )
    }

    /**
     * Builds but does not post. The channel is created with the BACKGROUND type instead of
     * PERMISSIONS.
     */
    fun ambientDisplayBackgroundService(): Notification  {
        val channelId = NotificationUtils.createNotificationChannel(notificationManager, "cometin_ambientdisplay", context, NotificationUtils.NotificationTypes.BACKGROUND)
        // Tapping the notification opens ModuleActivity, with the "module" extra naming this
        // module.
        val moduleIntent = Intent(context, ModuleActivity::class.java)
        moduleIntent.putExtra("module", "cometin_ambientdisplay")
        val pendingModuleIntent = PendingIntent.getActivity(context, Random().nextInt(543254), moduleIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        // The notification is ongoing and not auto-cancelled, so tapping it leaves it shown while
        // the module runs.
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(context.getString(R.string.ambient_display_running))
            .setContentText(context.getString(R.string.ambient_display_running_desc))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_icons8_push_notifications)
            .setAutoCancel(false)
            .setOngoing(true)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(context.getString(R.string.ambient_display_running_desc))
            ).setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(pendingModuleIntent)
        return builder.build()
    }
}
