/*
 * Builds and posts the module's own notifications through a NotificationManager that each instance
 * fetches once. One method tells the user that notification access is missing and links to the
 * system's listener settings. The other reposts a hidden notification's content quietly, at
 * minimum priority, on a background channel created through NotificationUtils.
 */
package host.stjin.cometin_headsup.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.app.NotificationCompat
import host.stjin.cometin.utils.NotificationUtils
import host.stjin.cometin_headsup.R
import java.util.Random

class NotificationHelper(private val context: Context) {
    private var notificationManager: NotificationManager? =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


    fun cometinNoNotificationAccessPermissions() {

        val channelId = NotificationUtils.createNotificationChannel(
            notificationManager,
            "cometin_headsup",
            context,
            NotificationUtils.NotificationTypes.PERMISSIONS
        )

        // Tapping opens the system screen where listener access is granted. The request code is a
        // random value below 543254, and FLAG_UPDATE_CURRENT refreshes any matching PendingIntent
        // that already exists.
        val no_notification_access_intent =
            Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
        val no_notification_access_pendingIntent: PendingIntent =
            PendingIntent.getActivity(
                context,
                Random().nextInt(543254),
                no_notification_access_intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )

        val uninstall_builder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(context.getString(R.string.notification_notification_access_permissions_required))
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentText(context.getString(R.string.notification_notification_access_permissions_required_desc))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_notifications_paused_24px)
            .setAutoCancel(true)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(context.getString(R.string.notification_notification_access_permissions_required_desc))
            )
            .setContentIntent(no_notification_access_pendingIntent)


        // The id comes from a fixed integer resource, so repeated calls replace the single warning
        // notification instead of stacking new ones.
        notificationManager?.notify(
            context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_notification_access_permissions_required_headsup),
            uninstall_builder.build()
        )
    }

    fun fireSilentBigNotification(
        appName: String,
        title: String?,
        text: String?,
        bigText: String?,
        bmp: Bitmap?,
        intent: PendingIntent?
    ) {
        // Each repost gets a random id from 0 to 99999 inclusive, so successive reposts normally
        // appear as separate notifications instead of replacing one another.
        val random = (0..99999).random()

        val channelId = NotificationUtils.createNotificationChannel(
            notificationManager,
            "cometin_headsup",
            context,
            NotificationUtils.NotificationTypes.BACKGROUND
        )


        val notificationBuilder = NotificationCompat.Builder(context, channelId)

        if (title != null) {
            notificationBuilder.setContentTitle(title)
        }
        if (text != null) {
            notificationBuilder.setContentText(text)
        }

        // Prefer the big text style; fall back to the picture if there is no big text
        if (bigText != null) {
            notificationBuilder.setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(bigText)
            )
        } else if (bmp != null) {
            notificationBuilder.setStyle(
                NotificationCompat.BigPictureStyle()
                    .bigPicture(bmp)
            )
        }

        if (intent != null) {
            notificationBuilder.setContentIntent(intent)
        }

        notificationBuilder.setSmallIcon(host.stjin.cometin.R.drawable.ic_cometin_24px_outlined)
        // bmp is also used as the large icon, even when the big text style was chosen, so a
        // picture still shows as a thumbnail. A null bmp leaves no large icon.
        notificationBuilder.setLargeIcon(bmp)
        notificationBuilder.priority = NotificationCompat.PRIORITY_MIN
        notificationBuilder.setAutoCancel(true)
        // Grouping by the source app's package name keeps reposts from the same app together in
        // the shade.
        notificationBuilder.setGroup(appName)



        notificationManager?.notify(random, notificationBuilder.build())
    }
}
