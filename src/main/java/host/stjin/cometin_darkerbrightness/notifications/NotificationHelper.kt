/*
 * Builds the darker-brightness module's notifications, each on a channel that NotificationUtils
 * creates for its type. One is posted at once and opens the system accessibility settings, asking
 * the user to grant the missing access. The other is only returned to the caller. It is ongoing,
 * shows the stored brightness level as progress and carries two actions that start
 * OverlayShowingService with the actions "darker" and "lighter". The level comes from the module's
 * "brightness" shared preference.
 */
package host.stjin.cometin_darkerbrightness.notifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.provider.Settings

import androidx.core.app.NotificationCompat

import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.utils.NotificationUtils
import host.stjin.cometin_darkerbrightness.R
import host.stjin.cometin_darkerbrightness.service.OverlayShowingService

import java.util.Random

class NotificationHelper(private val context: Context) {
    /**
     * Assigned once in init from the system service. The nullable type only makes later uses go
     * through safe calls.
     */
    private var notificationManager: NotificationManager? = null
    init {
        notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * Posts under a fixed ID from resources, so a repeated call replaces the earlier notification
     * instead of adding another. Tapping it dismisses it.
     */
    fun darkerBrightnessNoAccessibilityPermissions() {
        val id = NotificationUtils.createNotificationChannel(
            notificationManager,
            "cometin_darkerbrightness",
            context,
            NotificationUtils.NotificationTypes.PERMISSIONS
        )
        val i = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
        // The request code is drawn at random from 0 up to 543253. With FLAG_UPDATE_CURRENT, a
        // matching existing PendingIntent has its extras replaced.
        val pi = PendingIntent.getActivity(
            context, Random().nextInt(543254),
            i, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val build = NotificationCompat.Builder(context, id)
            .setContentTitle(context.getString(R.string.accessibility_service_required))
            .setContentText(context.getString(R.string.accessibility_required_desc))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_brightness_2_24px)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setAutoCancel(true)
            .setStyle(
                NotificationCompat
                    .BigTextStyle()
                    .bigText(context.getString(R.string.accessibility_required_desc))
            )
            .setContentIntent(pi)

        notificationManager?.apply {
            notify(
                context.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_accessibility_required),
                build.build()
            )
        }

    }


    /**
     * Returns the notification without posting it. Each call rebuilds it, so the progress reflects
     * the level stored at that moment.
     */
    fun darkerBrightnessForegroundNotification(): Notification {
        val id = NotificationUtils.createNotificationChannel(
            notificationManager,
            "cometin_darkerbrightness",
            context,
            NotificationUtils.NotificationTypes.BACKGROUND
        )

        val i = Intent(context, ModuleActivity::class.java)
        i.putExtra("module", "cometin_darkerbrightness")
        val pi = PendingIntent.getActivity(
            context, Random().nextInt(543254),
            i, PendingIntent.FLAG_UPDATE_CURRENT
        )


        // darkerIntent gets the action "darker" and darkerPendingIntent gets "lighter". Both later
        // use request code 0, and only their different actions keep the two PendingIntents apart.
        val darkerIntent = Intent(context, OverlayShowingService::class.java)
        val darkerPendingIntent = Intent(context, OverlayShowingService::class.java)

        darkerIntent.action = "darker"
        darkerPendingIntent.action = "lighter"

        // Flags 0 reuse an existing PendingIntent with the same intent and request code unchanged.
        val pendingDarkerIntent = PendingIntent.getService(context, 0, darkerIntent, 0)
        val pendingIntentDarker = PendingIntent.getService(context, 0, darkerPendingIntent, 0)

        return NotificationCompat.Builder(context, id)
            .setContentTitle(context.getString(R.string.notification_darker_brightness))
            .setContentText(context.getString(R.string.notification_darker_brightness))
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_brightness_2_24px)
            .setAutoCancel(false)
            .setOngoing(true)
            .setProgress(9, 9 - getBrightnessLevel(), false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(
                R.drawable.ic_brightness_low_24px,
                context.getString(R.string.lower_brightness),
                pendingDarkerIntent
            )
            .addAction(
                R.drawable.ic_brightness_high_24px,
                context.getString(R.string.upper_brightness),
                pendingIntentDarker
            )
            .setContentIntent(pi)
            .build()
    }

    private fun getBrightnessLevel(): Int {
        val darkerBrightnessData =
            context.getSharedPreferences("cometin_darkerbrightness", Context.MODE_PRIVATE)
        // Returns 1 when no level has been stored yet.
        return darkerBrightnessData.getInt("brightness", 1)
    }
}
