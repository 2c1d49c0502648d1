/*
 * Reports whether the app's NotificationListener is among the notification listeners the user has
 * enabled.
 */
package host.stjin.cometin_sync.utils

import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import host.stjin.cometin_sync.service.NotificationListener

object ServiceTools {
    fun verifyNotificationPermission(context: Context): Boolean {
        return try {
            val flat = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
            // The secure setting holds flattened component names joined by colons; trailing empty
            // pieces are dropped before matching.
            val names = (flat?.split(":")?.dropLastWhile { it.isEmpty() })?.toTypedArray<String>()
            val cn =
                ComponentName(context, NotificationListener::class.java).flattenToString()
            names?.any { name ->
                cn == name
            } == true
        } catch (e: Exception) {
            false
        }
    }
}
