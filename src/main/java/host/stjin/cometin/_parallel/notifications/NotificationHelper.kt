/*
 * Posts and clears an ongoing, high-priority notification that asks the user to finish work
 * profile setup, and tapping it opens EnableProfileActivity. The constructor looks up the system
 * NotificationManager once. The post method sets up a channel, a PendingIntent and the
 * notification. The cancel method removes the notification by the same resource-backed ID, so both
 * methods must keep using that one ID.
 */
package host.stjin.cometin._parallel.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import host.stjin.cometin.R
import host.stjin.cometin._parallel.ui.EnableProfileActivity
import host.stjin.cometin.utils.NotificationUtils

class NotificationHelper(private val context: Context) {
    /**
     * Nullable, and every use goes through ?., so if it is null nothing is posted or cancelled and
     * no error is raised.
     */
    private var notificationManager: NotificationManager? = null

    init {
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }


    /**
     * The channel is created or refreshed on every call, and the builder must use the channel ID
     * that this call returns.
     */
    fun parallelFinishWorkProfileSetupNotification() {
        // Create Notification for finishing the work profile setup
        val channel =
            NotificationUtils.createNotificationChannel(
                notificationManager,
                context.getString(R.string.channel_id_parallel),
                context,
                NotificationUtils.NotificationTypes.URGENT
            )

        val intent = Intent(context, EnableProfileActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent for
        // this activity instead of piling up new ones.
        val pendingIntent = PendingIntent.getActivity(
            context, 0,
            intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // One PendingIntent serves as both the tap action and the full-screen intent, so either
        // path leads to EnableProfileActivity. Because the notification is ongoing, the user
        // cannot swipe it away.
        val builder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, channel)
                .setContentTitle(context.getString(R.string.finish_work_profile_setup))
                .setContentText(context.getString(R.string.finish_work_profile_setup_desc))
                .setSmallIcon(R.drawable.ic_work_outline_24px)
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setFullScreenIntent(pendingIntent, true)



        // Posting again with the same ID replaces the existing notification rather than adding a
        // second one.
        notificationManager?.notify(
            context.resources.getInteger(R.integer.ID_notification_work_profile_finish_setup),
            builder.build()
        )

    }


    // Used to cancel the notification after access has been granted.
    fun cancelParallelSetupWorkProfileNotification() {
        // This must use the same resource ID as the post method, or the notification stays up.
        notificationManager?.cancel(context.resources.getInteger(R.integer.ID_notification_work_profile_finish_setup))

    }

}
