/*
 * Posts and cancels the sync module's notifications: a prompt for notification listener access, a
 * test notification, and an ongoing progress notification while sharing with the linked host. Each
 * posting method gets a channel ID from NotificationUtils for the cometin_sync module, builds the
 * notification with NotificationCompat and posts it under a fixed ID read from integer resources.
 * Posting the same kind again therefore replaces the earlier one instead of stacking. The sharing
 * notification stays until dismissCometinSyncSendingToPCNotification cancels it by the same ID.
 */
package host.stjin.cometin_sync.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import host.stjin.cometin.cometin_cloud.CometinCloudPreferenceHelper
import host.stjin.cometin.utils.NotificationUtils
import host.stjin.cometin_sync.R
import java.util.Random

class NotificationHelper(private val context: Context) {

    /**
     * Assigned in init with a non-null cast, so the ?. calls below always reach the manager.
     */
    private var notificationManager: NotificationManager? = null

    init {
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    fun cometinNoNotificationAccessPermissions() {
        // Uses the PERMISSIONS channel type, the same type the test notification uses.
        val channelId = NotificationUtils.createNotificationChannel(
            notificationManager,
            "cometin_sync",
            context,
            NotificationUtils.NotificationTypes.PERMISSIONS
        )
        // Tapping opens the system notification listener settings. The request code is a random
        // value from 0 up to but not including 543254, and FLAG_UPDATE_CURRENT updates an existing
        // PendingIntent that matches.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            context,
            Random().nextInt(543254),
            Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The description is set both as the collapsed text and as the BigTextStyle body, so the
        // full text shows when expanded; auto-cancel removes the notification once it is tapped.
        val notificationBuilder =
            NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.notification_notification_access_permissions_required))
                .setContentText(
                    context.getString(
                        R.string.notification_notification_access_permissions_required_desc
                    )
                )
                .setSmallIcon(host.stjin.cometin.R.drawable.ic_phonelink_24px)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText(
                        context.getString(
                            R.string.notification_notification_access_permissions_required_desc
                        )
                    )
                )
                .setContentIntent(pendingIntent)
        // A fixed resource ID means repeated permission prompts update a single notification.
        notificationManager?.notify(
            context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_notification_access_permissions_required_sync),
            notificationBuilder.build()
        )
    }


    fun cometinSyncTestNotification() {
        // The range is inclusive at both ends, so a value such as 4821 is put into both
        // description strings and each test shows a different number.
        val testNotificationTime = (0..9999).random() // get a random number to test it out
        val channelId = NotificationUtils.createNotificationChannel(
            notificationManager,
            "cometin_sync",
            context,
            NotificationUtils.NotificationTypes.PERMISSIONS
        )
        val notificationBuilder =
            NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.test_notification))
                .setContentText(context.getString(R.string.test_notification_desc, testNotificationTime))
                .setSmallIcon(host.stjin.cometin.R.drawable.ic_phonelink_24px)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setStyle(
                    NotificationCompat.BigTextStyle().bigText(
                        context.getString(R.string.test_notification_desc, testNotificationTime)
                    )
                )
        notificationManager?.notify(
            context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_sync_test),
            notificationBuilder.build()
        )
    }

    fun cometinSyncSendingToPCNotification() {
        // Uses the URGENT channel type, unlike the other two notifications.
        val channelId = NotificationUtils.createNotificationChannel(
            notificationManager,
            "cometin_sync",
            context,
            NotificationUtils.NotificationTypes.URGENT
        )
        // Reads the linked host's name to build the "sharing with" title.
        val cometinCloudPreferenceHelper = CometinCloudPreferenceHelper(context)
        // Ongoing and not auto-cancelled, so it stays until it is cancelled in code;
        // setProgress(0, 0, true) shows an indeterminate progress bar.
        val notificationBuilder =
            NotificationCompat.Builder(context, channelId)
                .setContentTitle(context.getString(R.string.sharing_with_, cometinCloudPreferenceHelper.getHostName()))
                .setSmallIcon(host.stjin.cometin.R.drawable.ic_phonelink_24px)
                .setAutoCancel(false)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setColor(ContextCompat.getColor(context, host.stjin.cometin.R.color.colorAccent))
                .setProgress(0, 0, true)

        notificationManager?.notify(
            context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_sync_share_notification),
            notificationBuilder.build()
        )
    }

    fun dismissCometinSyncSendingToPCNotification() {
        // Cancels by the same resource ID that cometinSyncSendingToPCNotification posts under; if
        // nothing is showing, the call has no effect.
        notificationManager?.cancel(context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_sync_share_notification))
    }
}
