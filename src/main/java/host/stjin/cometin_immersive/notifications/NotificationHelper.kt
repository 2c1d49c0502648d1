/*
 * Builds the immersive module's notifications: a high-priority prompt about missing
 * secure-settings permissions, which it posts itself, and an ongoing notification that it only
 * builds and returns to the caller. Both get their channel ID from
 * NotificationUtils.createNotificationChannel using the module name and a channel type. Each
 * content intent gets a random request code, and the system notification manager is looked up once
 * in init and shared by both methods.
 */
package host.stjin.cometin_immersive.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import host.stjin.cometin.MainActivity
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.utils.NotificationUtils
import host.stjin.cometin_immersive.R
import host.stjin.cometin_immersive.service.ImmersiveService

import java.util.Random

class NotificationHelper(private val context: Context) {

    private var notificationManager: NotificationManager? = null

    init {
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Posts with a fixed ID read from resources, so repeated calls replace the same notification
     * instead of stacking new ones.
     */
    fun cometinNoSecureSettingsPermissions() {
        // Posted on the module's permissions channel, apart from the foreground notification's
        // background channel.
        val NOTIFICATION_CHANNEL_ID = NotificationUtils.createNotificationChannel(
            notificationManager,
            "cometin_immersive",
            context,
            NotificationUtils.NotificationTypes.PERMISSIONS
        )
        val notifyIntent =
            Intent(context, MainActivity::class.java)
        // Tapping opens MainActivity with the "settings" module extra.
        notifyIntent.putExtra("module", "settings")
        // The request code is random in 0..543253, so calls usually get distinct PendingIntents;
        // FLAG_UPDATE_CURRENT replaces the extras when a code repeats.
        val notifyPendingIntent = PendingIntent.getActivity(
            context,
            Random().nextInt(543254),
            notifyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationBuilder = NotificationCompat.Builder(
            context, NOTIFICATION_CHANNEL_ID
        )
            .setContentTitle(context.getString(host.stjin.cometin_immersive.R.string.secure_settings_required))
            .setContentText(context.getString(host.stjin.cometin_immersive.R.string.secure_settings_required_desc))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_fullscreen_24px)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(context.getString(host.stjin.cometin_immersive.R.string.secure_settings_required_desc))
            )
            .setContentIntent(notifyPendingIntent)


        notificationManager?.notify(
            context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_secure_settings_permissions_required_immersive),
            notificationBuilder.build()
        )
    }

    /**
     * Only builds the notification; it is ongoing, not auto-cancelled and at minimum priority, so
     * it stays until whoever posted it removes it.
     */
    fun immersiveForegroundNotification(): Notification {
        val NOTIFICATION_CHANNEL_ID = NotificationUtils.createNotificationChannel(
            notificationManager,
            "cometin_immersive",
            context,
            NotificationUtils.NotificationTypes.BACKGROUND
        )
        val notifyIntent =
            Intent(context, ModuleActivity::class.java)
        // Tapping opens ModuleActivity on this module's page via the "cometin_immersive" extra.
        notifyIntent.putExtra("module", "cometin_immersive")
        val notifyPendingIntent = PendingIntent.getActivity(
            context,
            Random().nextInt(543254),
            notifyIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val stopIntent =
            Intent(context, ImmersiveService::class.java)
        stopIntent.action = "stop"
        // The Stop button sends the "stop" action to ImmersiveService; with fixed request code 0
        // and the same intent, repeated calls match one PendingIntent.
        val pendiStopIntent = PendingIntent.getService(context, 0, stopIntent, 0)

        return NotificationCompat.Builder(
            context, NOTIFICATION_CHANNEL_ID
        )
            .setContentTitle(context.getString(host.stjin.cometin_immersive.R.string.notification_immersive_active))
            .setContentText(context.getString(host.stjin.cometin_immersive.R.string.notification_immersive_active_desc))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_fullscreen_24px)
            .setAutoCancel(false)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(context.getString(host.stjin.cometin_immersive.R.string.notification_immersive_active_desc))
            )
            .addAction(
                R.drawable.ic_close_24px,
                context.getString(R.string.stop),
                pendiStopIntent
            )
            .setContentIntent(notifyPendingIntent)
            .build()
    }

}
