/*
 * Checks whether this module's NotificationListener appears in the system's enabled notification
 * listener setting, returning false on any failure.
 */
package host.stjin.cometin_headsup.utils

import android.content.ComponentName
import android.content.Context
import android.provider.Settings

import host.stjin.cometin_headsup.service.NotificationListener

object ServiceTools {

    fun verifyNotificationPermission(context: Context): Boolean {
        try {
            val theList = Settings.Secure.getString(
                context.contentResolver,
                "enabled_notification_listeners"
            )
            // The setting is a colon-separated list of flattened component names; if the setting
            // is absent, getString returns null, split throws, and the catch returns false.
            val names = theList.split(":".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            val flat = ComponentName(
                context,
                NotificationListener::class.java
            ).flattenToString()
            // A match needs the exact flattened package/class string.
            for (name in names) {
                if (flat == name) {
                    return true
                }
            }
            return false
        } catch (_: Exception) {
            return false
        }
    }


}
