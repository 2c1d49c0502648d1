/*
 * Builds and posts the app's notifications: one reusable progress notification for module
 * installs, alerts for the module limit, cloud unlinking and failed migration backups, and the
 * ongoing notification for the component service. The progress builder is created once in init and
 * shared by the two module-progress methods. moduleManagerProgressNotification sets its title,
 * icon and tap action and must run first; moduleManagerProgressNotificationSetProgress then only
 * changes the bar or marks completion, and both post under one ID, so each post replaces the last.
 * Every other method makes a fresh builder on its own channel, and
 * cometinComponentServiceNotification returns its notification without posting it.
 */
package host.stjin.cometin.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin.ui.migrationtool.MigrationToolActivity
import host.stjin.cometin.utils.NotificationUtils
import java.util.Random

class NotificationHelper constructor(private val context: Context) {
    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Set up in init and never rebuilt, so values set by moduleManagerProgressNotification (title,
     * icon, tap intent) carry over into every later progress update.
     */
    private val progressNotification: NotificationCompat.Builder
    /**
     * Shared ID for both progress methods, so each notify call replaces the visible install
     * notification instead of adding a new one.
     */
    private val moduleManagerNotificationID =
        context.resources.getInteger(R.integer.ID_notification_installing_modules)

    init {
        // The id returned for the module manager channel, created as a BACKGROUND type, is the
        // channel every progress notification is posted on.
        val channel_id = NotificationUtils.createNotificationChannel(
            notificationManager,
            context.getString(R.string.channel_id_modulemanager), context, NotificationUtils.NotificationTypes.BACKGROUND
        )

        progressNotification = NotificationCompat.Builder(context, channel_id)
    }


    /**
     * Progress equal to max means done. For example, progress 3, max 5 shows a bar at 3 of 5,
     * while progress 5, max 5 removes the bar, makes the notification dismissible and shows the
     * installed text with the module name. indeterminate only matters while progress differs from
     * max, and a progress above max still counts as not done.
     */
    fun moduleManagerProgressNotificationSetProgress(progress: Int, max: Int, module: String , indeterminate: Boolean) {
        progressNotification.apply {
            if (progress == max) {
                // Zero max and progress remove the bar from the notification.
                setProgress(0, 0, false)
                setOngoing(false)
                setAutoCancel(true)
                setContentText(context.getString(R.string.module_status_installed,module))
            } else {
                setProgress(max, progress, indeterminate)
            }
        }
        // Builder changes only become visible once a newly built Notification is posted under the
        // same ID.
        notificationManager.notify(moduleManagerNotificationID, progressNotification.build())
    }


    /**
     * Resets the shared builder for a new install: ongoing and not auto-cancelling, with an
     * indeterminate bar and a tap that opens MainActivity. Call this before any progress update,
     * because only this method sets the small icon, and Android rejects a notification posted
     * without one.
     */
    fun moduleManagerProgressNotification(module_name: String) {
        val resultIntent = Intent(context, MainActivity::class.java)
        // The request code is random in 0..543253, so separate calls usually get separate
        // PendingIntents rather than FLAG_UPDATE_CURRENT overwriting one shared one.
        val resultPendingIntent =
            PendingIntent.getActivity(context, Random().nextInt(543254), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        progressNotification.apply {
            setContentTitle(context.getString(R.string.notification_installing_modules))
            setContentText(context.getString(R.string.module_status_installing, module_name))
            setSmallIcon(R.drawable.ic_widgets_24px)
            setAutoCancel(false)
            setOngoing(true)
            setProgress(100, 0, true)
            setContentIntent(resultPendingIntent)
        }
        notificationManager.notify(moduleManagerNotificationID, progressNotification.build())
    }


    /**
     * Posts the module-limit alert under its own ID and returns a second Notification built from
     * the same builder.
     */
    fun moduleManagerNoMoreThan5ModulesNotification(): Notification {

        // Same channel id string as the progress notification, but requested with the URGENT type.
        val channel_id = NotificationUtils.createNotificationChannel(
            notificationManager,
            context.getString(R.string.channel_id_modulemanager), context, NotificationUtils.NotificationTypes.URGENT
        )

        val resultIntent = Intent(context, MainActivity::class.java)
        // Carries the localized store title under the "module" extra to MainActivity.
        resultIntent.putExtra("module", context.getString(R.string.title_store))
        val resultPendingIntent =
            PendingIntent.getActivity(context, Random().nextInt(543254), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)


        val mBuilder = NotificationCompat.Builder(context, channel_id)
            .setContentTitle(context.getString(R.string.max_active_modules_reached))
            .setContentText(context.getString(R.string.max_active_modules_reached_desc))
            .setSmallIcon(R.drawable.ic_widgets_24px)
            .setAutoCancel(true)
            .setOngoing(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ERROR)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    context.getString(R.string.max_active_modules_reached_desc)
                )
            )
            .setContentIntent(resultPendingIntent)

        notificationManager.notify(context.resources.getInteger(R.integer.ID_notification_max_modules_reached), mBuilder.build())
        // Building again yields a separate Notification object with the same content as the one
        // just posted.
        return mBuilder.build()
    }


    /**
     * Posts a high-priority alert that cloud access was unlinked; tapping it opens MainActivity
     * with the cloud title in the "module" extra.
     */
    fun cometinCloudErrorCountExceededNotification() {

        val channel_id = NotificationUtils.createNotificationChannel(
            notificationManager,
            context.getString(R.string.channel_id_cometincloud), context, NotificationUtils.NotificationTypes.URGENT
        )

        val resultIntent = Intent(context, MainActivity::class.java)
        resultIntent.putExtra("module", context.getString(R.string.cometin_cloud))
        val resultPendingIntent =
            PendingIntent.getActivity(context, Random().nextInt(543254), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT)


        val mBuilder = NotificationCompat.Builder(context, channel_id)
            .setContentTitle(context.getString(R.string.cometin_cloud_unlinked))
            .setContentText(context.getString(R.string.cometin_cloud_unlinked_error_desc))
            .setSmallIcon(R.drawable.ic_cloud_off_24px)
            .setAutoCancel(true)
            .setOngoing(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    context.getString(R.string.cometin_cloud_unlinked_error_desc)
                )
            )
            .setContentIntent(resultPendingIntent)

        notificationManager.notify(context.resources.getInteger(R.integer.ID_notification_cometin_cloud_unlinked_error_exceeded), mBuilder.build())
    }


    /**
     * Posts a high-priority alert for a failed migration backup on the migration tool channel;
     * tapping it opens MigrationToolActivity with no extras.
     */
    fun cometinMigrationToolBackupFailedNotification() {

        val channel_id = NotificationUtils.createNotificationChannel(
            notificationManager,
            context.getString(R.string.channel_id_migrationtool), context, NotificationUtils.NotificationTypes.URGENT
        )

        val resultIntent = Intent(context, MigrationToolActivity::class.java)
        val resultPendingIntent = PendingIntent.getActivity(
            context,
            Random().nextInt(543254),
            resultIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )


        val mBuilder = NotificationCompat.Builder(context, channel_id)
            .setContentTitle(context.getString(R.string.backup_failed))
            .setContentText(context.getString(R.string.backup_failed_desc))
            .setSmallIcon(R.drawable.ic_settings_backup_restore_24px)
            .setAutoCancel(true)
            .setOngoing(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    context.getString(R.string.backup_failed_desc)
                )
            )
            .setContentIntent(resultPendingIntent)

        notificationManager.notify(context.resources.getInteger(R.integer.ID_notification_cometin_migration_tool_backup_failed), mBuilder.build())
    }


    /**
     * Builds, but does not post, the ongoing minimum-priority notification shown while the
     * component service runs; tapping it opens the system notification settings.
     */
    fun cometinComponentServiceNotification(): Notification {

        val channel_id = NotificationUtils.createNotificationChannel(
            notificationManager,
            context.getString(R.string.channel_id_componentmanager), context, NotificationUtils.NotificationTypes.BACKGROUND
        )

        // Channels exist from API 26, so the tap opens the settings for this one channel; older
        // versions open the app's details page instead.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, channel_id)
        } else {
            // Produces a "package:<packageName>" URI, the form the app details settings screen
            // expects.
            val packageURI = Uri.fromParts("package", context.packageName, null)
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(packageURI)
        }

        val resultPendingIntent =
            PendingIntent.getActivity(context, Random().nextInt(543254), intent, PendingIntent.FLAG_UPDATE_CURRENT)

        return NotificationCompat.Builder(context, channel_id)
            .setContentTitle(context.getString(R.string.cometin_is_running))
            .setContentText(context.getString(R.string.cometin_is_running_desc))
            .setSmallIcon(R.drawable.ic_cometin_24px_outlined)
            .setAutoCancel(false)
            .setOngoing(true)
            .setColor(ContextCompat.getColor(context, R.color.colorAccent))
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    context.getString(R.string.cometin_is_running_desc)
                )
            )
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(resultPendingIntent).build()
    }


}
