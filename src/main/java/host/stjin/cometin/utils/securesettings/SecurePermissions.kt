/*
 * Mirrors the GlobalPermissions helpers but writes to Android's secure settings table. It reuses
 * GlobalPermissions.getShouldUseSpecialPermissions, so one switch and one module list govern both
 * tables. Each put helper requires WRITE_SECURE_SETTINGS plus that gate, logs the attempt or
 * refusal, and returns whether the write was issued.
 */
package host.stjin.cometin.utils.securesettings

import android.content.Context
import android.provider.Settings

import host.stjin.cometin.utils.log.Log

object SecurePermissions {

    /**
     * With a null module only the global switch is consulted; with a module name, that name must
     * also be in the stored module list.
     */
    private fun putInt(context: Context, name: String, value: Int, module: String?): Boolean {
        return if (hasWriteSecurePermissions(context) && GlobalPermissions.getShouldUseSpecialPermissions(context, module)) {
            Log.out(context, "SecurePermissions;putInt()", "host.stjin.cometin", "Setting $name=$value", false)
            Settings.Secure.putInt(context.contentResolver, name, value)
            true
        } else {
            Log.out(context, "SecurePermissions;putInt()", "host.stjin.cometin", "Cannot set $name=$value. No WRITE_SECURE_SETTINGS or not enabled", false)
            false
        }
    }

    /**
     * Same checks as putInt; the string is passed to Settings.Secure.putString as given.
     */
    private fun putString(context: Context, name: String, value: String, module: String?): Boolean {
        return if (hasWriteSecurePermissions(context) && GlobalPermissions.getShouldUseSpecialPermissions(context, module)) {
            Log.out(context, "SecurePermissions;putString()", "host.stjin.cometin", "Setting $name=$value", false)
            Settings.Secure.putString(context.contentResolver, name, value)
            true
        } else {
            Log.out(context, "SecurePermissions;putString()", "host.stjin.cometin", "Cannot set $name=$value. No WRITE_SECURE_SETTINGS or not enabled", false)
            false
        }
    }

    /**
     * Returns true whenever WRITE_SECURE_SETTINGS is granted, after logging; neither the
     * use_secure_settings switch nor the module list is consulted.
     */
    fun restoreToDefault(context: Context): Boolean {
        return if (hasWriteSecurePermissions(context)) {
            Log.out(context, "SecurePermissions;restoreToDefault()", "host.stjin.cometin", "Restoring...", false)
            true
        } else {
            Log.out(context, "SecurePermissions;restoreToDefault()", "host.stjin.cometin", "Restoring failed. No WRITE_SECURE_SETTINGS", false)
            false
        }
    }


}
