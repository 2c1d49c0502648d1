package host.stjin.cometin_fliptoshhh.utils

import android.app.NotificationManager
import android.content.Context

object ServiceTools {

    /**
     * Whether the user granted this app Do Not Disturb access, without which
     * setInterruptionFilter is refused.
     */
    fun checkDNDPermissions(context: Context): Boolean {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return notificationManager.isNotificationPolicyAccessGranted
    }
}
