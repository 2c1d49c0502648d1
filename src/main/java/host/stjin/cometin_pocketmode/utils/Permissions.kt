/*
 * Reports whether the module's accessibility service is turned on by reading the system secure
 * settings. The global accessibility switch must be 1, and the service's "package/class" name must
 * appear in the colon-separated list of enabled services.
 */
package host.stjin.cometin_pocketmode.utils

import android.content.Context
import android.provider.Settings
import android.text.TextUtils

import host.stjin.cometin_pocketmode.service.GlobalAccessibilityService

object Permissions {

    // To check if service is enabled
    fun isAccessibilitySettingsOn(mContext: Context): Boolean {
        val prefString = "${mContext.packageName}/${GlobalAccessibilityService::class.java.canonicalName}"
        // Stays 0 when the setting does not exist, which makes the method return false.
        var accessibilityEnabled = 0
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                mContext.applicationContext.contentResolver,
                Settings.Secure.ACCESSIBILITY_ENABLED
            )
        } catch (_: Settings.SettingNotFoundException) {
        }

        val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')

        if (accessibilityEnabled == 1) {
            val settingValue: String? = Settings.Secure.getString(
                mContext.applicationContext.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue)
                while (mStringColonSplitter.hasNext()) {
                    val accessibilityService: String = mStringColonSplitter.next()
                    // Case is ignored, but each entry must equal the full name. For example,
                    // "a.b/a.b.C:x/y" splits into two entries that are checked in turn.
                    if (accessibilityService.equals(prefString, ignoreCase = true)) {
                       return true
                    }
                }
            }
        }
        return false
    }

}
