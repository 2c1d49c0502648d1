package host.stjin.cometin_remapassistant.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.utils.NotificationUtils
import host.stjin.cometin_remapassistant.R
import java.util.Random

/**
 * The module's alerts, posted on its "cometin_remapassistant" channel when the assistant gesture
 * cannot do what was chosen. Each alert has its own id, so a repeat replaces the earlier one.
 */
class NotificationHelper(private val context: Context) {
    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /** No action chosen yet: opens the module's screen. */
    fun remapassistantNoCommandNotification() {
        notify(
            moduleScreenIntent(), R.string.notification_no_action, R.string.notification_no_action_desc,
            host.stjin.cometin.R.integer.ID_notification_no_action_remapassistant
        )
    }

    /** The gesture was used while the module is off: opens the module's screen to enable it. */
    fun remapassistantNotEnabledNotification() {
        notify(
            moduleScreenIntent(), R.string.remapassistant_not_enabled, R.string.remapassistant_not_enabled_desc,
            host.stjin.cometin.R.integer.ID_notification_not_enabled_remapassistant
        )
    }

    fun remapassistantNoAccessibilityNotification() {
        notify(
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS), R.string.accessibility_service_required,
            R.string.notification_accessibility_required_desc,
            host.stjin.cometin.R.integer.ID_notification_accessibility_required_remapassistant
        )
    }

    /** Opens the write-settings screen for this app, needed for the rotation lock. */
    fun remapassistantNoModifySystemSettingsNotification() {
        val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.packageName))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        notify(
            intent, R.string.notification_write_settings_required, R.string.notification_write_settings_required_desc,
            host.stjin.cometin.R.integer.ID_notification_write_settings_required_remapassistant
        )
    }

    private fun moduleScreenIntent(): Intent {
        return Intent(context, ModuleActivity::class.java).putExtra("module", "cometin_remapassistant")
    }

    private fun notify(intent: Intent, title: Int, text: Int, idRes: Int) {
        val channel = NotificationUtils.createNotificationChannel(
            notificationManager, "cometin_remapassistant", context, NotificationUtils.NotificationTypes.PERMISSIONS
        )
        val pendingIntent = PendingIntent.getActivity(
            context, Random().nextInt(543254), intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(context, channel)
            .setContentTitle(context.getString(title))
            .setContentText(context.getString(text))
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(text)))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSmallIcon(host.stjin.cometin.R.drawable.ic_remapassistant)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        notificationManager.notify(context.resources.getInteger(idRes), builder.build())
    }
}
