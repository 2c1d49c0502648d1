/*
 * Gates writes to Android's global settings table behind two checks: the WRITE_SECURE_SETTINGS
 * permission and the app's own "use_secure_settings" switch, optionally narrowed to a stored list
 * of module names. The public setters turn a feature choice into a fixed key and value and hand it
 * to a private put helper. That helper runs both checks, logs the outcome and writes through the
 * content resolver. restoreToDefault drives both setters with no module name, so only the global
 * switch applies there. SecurePermissions reuses the same gate for the secure table.
 */
package host.stjin.cometin.utils.securesettings

import android.content.Context
import android.provider.Settings

import host.stjin.cometin.settings.SettingsManager
import host.stjin.cometin.utils.log.Log

object GlobalPermissions {

    /**
     * With a null module the result is just the global switch; otherwise the switch must be on and
     * the module name must be in the stored list. Example: switch on, list {"a"}, module "b" gives
     * false. A null stored list throws at the !! below.
     */
    fun getShouldUseSpecialPermissions(context: Context, module: String?): Boolean {
        Log.out(context, "getShouldUseSpecialPermissions()", "host.stjin.cometin", SettingsManager(context).getSettingsBool("use_secure_settings").toString(), false)
        val modulesList = SettingsManager(context).getStringSet("use_secure_settings_modules_list")!!
        return if (module == null) {
            SettingsManager(context).getSettingsBool("use_secure_settings")
        } else {
            SettingsManager(context).getSettingsBool("use_secure_settings") && modulesList.contains(module)
        }
    }


    /**
     * Permission is checked first, then the switch and module list; if either fails nothing is
     * written and false comes back. True means the write was issued.
     */
    private fun putInt(context: Context, name: String, value: Int, module: String?): Boolean {
        return if (hasWriteSecurePermissions(context) && getShouldUseSpecialPermissions(context, module)) {
            Log.out(context, "GlobalPermissions;putInt()", "host.stjin.cometin", "Setting $name=$value", false)
            Settings.Global.putInt(context.contentResolver, name, value)
            true
        } else {
            Log.out(context, "GlobalPermissions;putInt()", "host.stjin.cometin", "Cannot set $name=$value. No WRITE_SECURE_SETTINGS or not enabled", false)
            false
        }
    }

    /**
     * Same gate as putInt, used for string-valued keys such as policy_control.
     */
    private fun putString(context: Context, name: String, value: String, module: String?): Boolean {
        return if (hasWriteSecurePermissions(context) && getShouldUseSpecialPermissions(context, module)) {
            Log.out(context, "GlobalPermissions;putString()", "host.stjin.cometin", "Setting $name=$value", false)
            Settings.Global.putString(context.contentResolver, name, value)
            true
        } else {
            Log.out(context, "GlobalPermissions;putString()", "host.stjin.cometin", "Cannot set $name=$value. No WRITE_SECURE_SETTINGS or not enabled", false)
            false
        }
    }

    /**
     * Only the permission is checked here. Each setter it calls still goes through the put helpers
     * with a null module, so when the switch is off nothing is written, yet true is still
     * returned. The values it writes are heads-up notifications enabled and immersive level 0.
     */
    fun restoreToDefault(context: Context): Boolean {
        return if (hasWriteSecurePermissions(context)) {
            Log.out(context, "GlobalPermissions;restoreToDefault()", "host.stjin.cometin", "Restoring...", false)
            setHeadsUpNotificationsEnabled(context, true, null)
            setImmersiveMode(context, 0, null)
            true
        } else {
            Log.out(context, "GlobalPermissions;restoreToDefault()", "host.stjin.cometin", "Restoring failed. No WRITE_SECURE_SETTINGS", false)
            false
        }
    }

    /**
     * Writes the global "heads_up_notifications_enabled" setting (1 when enabled, 0 otherwise).
     */
    fun setHeadsUpNotificationsEnabled(context: Context, enabled: Boolean, module: String?) {
        if (enabled) {
            putInt(context, "heads_up_notifications_enabled", 1, module)
        } else {
            putInt(context, "heads_up_notifications_enabled", 0, module)
        }
    }

    /**
     * Writes the global "policy_control" setting: 0 clears immersive mode, 1 hides the status bar,
     * 2 hides the navigation bar, 3 hides both. Other levels are ignored.
     */
    fun setImmersiveMode(context: Context, level: Int, module: String?) {
        when (level) {
            0 -> {
                putString(context, "policy_control", "immersive.full=", module)
            }
            1 -> {
                putString(context, "policy_control", "immersive.status=*", module)
            }
            2 -> {
                putString(context, "policy_control", "immersive.navigation=*", module)
            }
            3 -> {
                putString(context, "policy_control", "immersive.full=*", module)
            }
        }
    }


}
