/*
 * Reports whether this app's NotificationListener component is among the notification listeners
 * the user has enabled in the secure system settings.
 */
package host.stjin.cometin_ambientdisplay.utils

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

import host.stjin.cometin_ambientdisplay.service.NotificationListener

object ServiceTools {
    fun verifyNotificationPermission(context: Context): Boolean {
        var isEnabled = false
        try {
            // The setting holds flattened component names joined by colons; if it is unset, the
            // null result makes split throw and the catch returns false.
            val listeners = Settings.Secure.getString(
                context.contentResolver,
                "enabled_notification_listeners"
            )
            val pattern = ":"
            val flatNames = listeners.split(pattern.toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()

            val myListener = ComponentName(context, NotificationListener::class.java).flattenToString()

            for (name in flatNames) {
                if (myListener == name) {
                    isEnabled = true
                    break
                }
            }
        } catch (e: Exception) {
            isEnabled = false
        }

        return isEnabled
    }
}
