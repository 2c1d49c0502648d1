/*
 * Builds the module's two notifications on channels obtained through NotificationUtils. The first
 * is posted straight away and tells the user an accessibility service is needed; tapping it opens
 * the system accessibility settings. The second is returned rather than posted, for use by a
 * foreground service. It is ongoing, opens the module screen when tapped, and carries a Stop
 * action that sends the action "stop" to PocketModeService.
 */
package host.stjin.cometin_pocketmode.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.app.NotificationCompat
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.utils.NotificationUtils
import host.stjin.cometin_pocketmode.R
import host.stjin.cometin_pocketmode.service.PocketModeService
import java.util.Random

class NotificationHelper(private val context: Context) {
    /**
     * Fetched once at construction and shared by both builders.
     */
    private var notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun pocketmodeNoAccessibilityPermissions() {
        // Each call goes through createNotificationChannel, and the id it returns becomes the
        // builder's channel.
        val notificationChannelId: String =
            NotificationUtils.createNotificationChannel(notificationManager, "cometin_pocketmode", context, NotificationUtils.NotificationTypes.PERMISSIONS)

        // Intent
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)

        // The request code is random in 0 to 543253, so repeated calls usually get separate
        // PendingIntents instead of updating one shared entry.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            context,
            Random().nextInt(543254),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationBuilder: NotificationCompat.Builder =
            NotificationCompat.Builder(context, notificationChannelId)
                .setContentTitle(context.getString(R.string.accessibility_service_required))
                .setContentText(context.getString(R.string.accessibility_required_desc))
                .setSmallIcon(host.stjin.cometin.R.drawable.ic_screen_lock_portrait_24px)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setAutoCancel(true)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(context.getString(R.string.accessibility_required_desc))
                )
                .setContentIntent(pendingIntent)

        // The ID comes from an integer resource, so posting again replaces the earlier permission
        // notification instead of stacking a new one.
        notificationManager.notify(
            context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_draw_permissions_required_pocketmode),
            notificationBuilder.build()
        )

    }

    fun pocketModeForegroundNotification(): Notification {
        val notificationChannelId: String =
            NotificationUtils.createNotificationChannel(notificationManager, "cometin_pocketmode", context, NotificationUtils.NotificationTypes.BACKGROUND)

        //Launch intent
        val appIntent = Intent(context, ModuleActivity::class.java)
        appIntent.putExtra("module", "cometin_pocketmode")
        val appPendingIntent: PendingIntent = PendingIntent.getActivity(
            context,
            Random().nextInt(543254),
            appIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        //Stop intent
        val stopIntent = Intent(context, PocketModeService::class.java)
        stopIntent.action = "stop"
        // A fixed request code of 0 and no flags mean every call resolves to the same
        // PendingIntent for this stop intent.
        val stopPendingIntent: PendingIntent = PendingIntent.getService(
            context,
            0,
            stopIntent,
            0
        )

        // The notification is ongoing and not auto-cancelled, so the user cannot swipe it away,
        // and minimum priority keeps it low in the shade.
        return NotificationCompat.Builder(context, notificationChannelId)
            .setContentTitle(context.resources.getString(R.string.pocketmode_active))
            .setContentText(context.resources.getString(R.string.pocketmode_active_desc))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_screen_lock_portrait_24px)
            .setAutoCancel(false)
            .setOngoing(true)
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    context.getString(R.string.pocketmode_active_desc)
                )
            )
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .addAction(
                R.drawable.ic_close_24px,
                context.getString(R.string.stop),
                stopPendingIntent
            )
            .setContentIntent(appPendingIntent)
            .build()

    }
}
