package host.stjin.cometin_darkerbrightness.utils

import android.content.Context
import android.provider.Settings
import android.text.TextUtils

import host.stjin.cometin_darkerbrightness.service.GlobalAccessibilityService

object Permissions {

    /**
     * True when accessibility is on and this module's GlobalAccessibilityService is among the
     * enabled services ("package/class" entries separated by colons).
     */
    fun isAccessibilitySettingsOn(context: Context): Boolean {
        val resolver = context.applicationContext.contentResolver
        if (Settings.Secure.getInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false
        }
        val ourService = "${context.packageName}/${GlobalAccessibilityService::class.java.name}"
        val enabledServices = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val splitter = TextUtils.SimpleStringSplitter(':')
        splitter.setString(enabledServices)
        while (splitter.hasNext()) {
            if (splitter.next().equals(ourService, ignoreCase = true)) {
                return true
            }
        }
        return false
    }
}
