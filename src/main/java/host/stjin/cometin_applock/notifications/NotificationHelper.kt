/*
 * Posts the notifications the app-lock module shows when it cannot start: missing overlay
 * permission, module not set up, and missing usage-access permission. Each method gets a channel
 * ID from NotificationUtils for the module's permissions type. It then wraps a target intent in a
 * PendingIntent with a random request code. Next it builds a minimum-priority, auto-cancelling
 * notification with a matching title and big-text body. Finally it posts that notification under
 * an ID read from integer resources. Since each case has its own fixed ID, posting the same case
 * again replaces a still-visible copy instead of adding another.
 */
package host.stjin.cometin_applock.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.app.NotificationCompat

import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.utils.NotificationUtils
import host.stjin.cometin_applock.R

class NotificationHelper(private val context: Context) {
    /**
     * Taken once at construction and shared by all three methods.
     */
    private var notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Tapping opens the overlay permission screen, pointed at this app through its package URI.
     */
    fun appLockNoDrawPermissions() {
        val channelID =
            NotificationUtils.createNotificationChannel(notificationManager, "cometin_applock", context, NotificationUtils.NotificationTypes.PERMISSIONS)


        // Create an Intent to open the Settings page
        val settingsIntent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))

        // Create a PendingIntent with a unique request code to avoid reusing the same PendingIntent
        val pendingIntentRequestCode = java.util.Random().nextInt(543254)
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent that matches the same request code
        // and intent gets its extras replaced. The random code from 0 to 543253 makes such a match
        // unlikely.
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getActivity(
            context, pendingIntentRequestCode, settingsIntent, pendingIntentFlags
        )

        val notificationBuilder = NotificationCompat.Builder(context, channelID)
            .setContentTitle(context.getString(R.string.notification_draw_permissions_required))
            .setContentText(context.getString(R.string.notification_draw_permissions_required_desc))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_lock_24px)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setAutoCancel(true)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_draw_permissions_required_desc))
            ).setContentIntent(pendingIntent) // Set the PendingIntent to open the Settings Intent


        // The resource ID keeps this case in one slot, so a repeat post updates the shown
        // notification.
        notificationManager?.notify(
            context.resources
                .getInteger(host.stjin.cometin.R.integer.ID_notification_draw_permissions_required_applock),
            notificationBuilder.build()
        )
    }

    /**
     * Tapping opens ModuleActivity with the extra "module" set to cometin_applock, the same key
     * Services uses for the module status.
     */
    fun appLockNotSetup() {
        val channelID =
            NotificationUtils.createNotificationChannel(notificationManager, "cometin_applock", context, NotificationUtils.NotificationTypes.PERMISSIONS)

        // Create an Intent to open the module page
        val homeActivityIntent = Intent(context, ModuleActivity::class.java)
        homeActivityIntent.putExtra("module", "cometin_applock")

        // Create a PendingIntent with a unique request code to avoid reusing the same PendingIntent
        val pendingIntentRequestCode = java.util.Random().nextInt(543254)
        // Same random request-code scheme as the overlay notification, so repeated posts normally
        // get separate PendingIntents.
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getActivity(
            context, pendingIntentRequestCode, homeActivityIntent, pendingIntentFlags
        )

        val notificationBuilder = NotificationCompat.Builder(context, channelID)
            .setContentTitle(context.getString(R.string.applock_not_setup))
            .setContentText(context.getString(R.string.applock_not_setup_desc))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_lock_24px)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setAutoCancel(true)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(context.getString(R.string.applock_not_setup_desc))
            ).setContentIntent(pendingIntent) // Set the PendingIntent to open the module page


        notificationManager?.notify(
            context.resources
                .getInteger(host.stjin.cometin.R.integer.ID_notification_applocker_not_configured),
            notificationBuilder.build()
        )
    }

    /**
     * Tapping opens the usage-access settings screen. Services posts this first when
     * hasUsageStatsPermission fails.
     */
    fun appLockNoUsageStatsPermissions() {
        val channelID =
            NotificationUtils.createNotificationChannel(notificationManager, "cometin_applock", context, NotificationUtils.NotificationTypes.PERMISSIONS)


        // Create an Intent to open the Settings page
        val settingsIntent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:" + context.packageName))

        // Create a PendingIntent with a unique request code to avoid reusing the same PendingIntent
        val pendingIntentRequestCode = java.util.Random().nextInt(543254)
        val pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntent.getActivity(
            context, pendingIntentRequestCode, settingsIntent, pendingIntentFlags
        )

        val notificationBuilder = NotificationCompat.Builder(context, channelID)
            .setContentTitle(context.getString(R.string.notification_usage_stats_permissions_required))
            .setContentText(context.getString(R.string.notification_usage_stats_permissions_required_desc))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_lock_24px)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setAutoCancel(true)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_usage_stats_permissions_required_desc))
            ).setContentIntent(pendingIntent) // Set the PendingIntent to open the Settings Intent


        // A separate resource ID from the other two cases, so this notification can show alongside
        // them.
        notificationManager?.notify(
            context.resources
                .getInteger(host.stjin.cometin.R.integer.ID_notification_no_usage_stats_applock),
            notificationBuilder.build()
        )
    }
}
