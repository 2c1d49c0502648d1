/*
 * Writes a screen-off timeout into Android's device-wide system settings through the
 * ContentResolver it is given.
 */
package host.stjin.cometin_ambientdisplay.prefs

import android.content.ContentResolver
import android.content.Context
import android.provider.Settings

class SettingsManager {
    object SystemSettings {
        fun putScreenTimeout(context: Context, contentResolver: ContentResolver, screenTimeout: Int) {
            // Settings.System writes need the WRITE_SETTINGS grant, and without it this call
            // throws a SecurityException.
            Settings.System.putInt(
                contentResolver,
                Settings.System.SCREEN_OFF_TIMEOUT,
                screenTimeout
            )
        }
    }
}
