/*
 * Checks whether the app's GlobalAccessibilityService is enabled and whether it may write system
 * settings, reading the settings store on every call. isAccessibilitySettingsOn does the lookup.
 * The two public checks wrap it or Settings.System.canWrite, and on a no answer they also post a
 * NotificationHelper alert.
 */
package host.stjin.cometin_remapassistant.utils

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import host.stjin.cometin_remapassistant.notifications.NotificationHelper
import host.stjin.cometin_remapassistant.service.GlobalAccessibilityService

object Permissions {
    private fun isAccessibilitySettingsOn(mContext: Context): Boolean {
        // Built as package name, a slash, then the canonical class name, so the match below only
        // succeeds for stored entries in this full form, compared ignoring case.
        val expectedComponentName =
            mContext.packageName + "/" + GlobalAccessibilityService::class.java.canonicalName

        var accessibilityEnabled = 0

        // When the setting is missing, getInt throws, the value stays 0 and the method returns
        // false.
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                mContext.applicationContext.contentResolver,
                Settings.Secure.ACCESSIBILITY_ENABLED
            )
        } catch (e: Settings.SettingNotFoundException) {
        }
        // ENABLED_ACCESSIBILITY_SERVICES holds component names joined by colons, so the splitter
        // lets each entry be compared on its own.
        val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')


        if (accessibilityEnabled == 1) {
            val settingValue = Settings.Secure.getString(
                mContext.applicationContext.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )

            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue)

                while (mStringColonSplitter.hasNext()) {
                    val accessibilityService = mStringColonSplitter.next()

                    if (accessibilityService.equals(expectedComponentName, ignoreCase = true)) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Passing showNotification as false gives a silent check; by default a false answer also posts
     * the missing-accessibility notification.
     */
    fun amIAccessibilityService(context: Context, showNotification: Boolean = true): Boolean {
        return if (isAccessibilitySettingsOn(context)) {
            true
        } else {
            if (showNotification) {
                NotificationHelper(context).remapassistantNoAccessibilityNotification()
            }
            false
        }
    }

    /**
     * Every false answer posts the missing-settings notification, and there is no silent variant.
     */
    fun doIHaveWritePermissions(context: Context): Boolean {
        return if (Settings.System.canWrite(context)) {
            true
        } else {
            NotificationHelper(context).remapassistantNoModifySystemSettingsNotification()
            false
        }
    }
}
