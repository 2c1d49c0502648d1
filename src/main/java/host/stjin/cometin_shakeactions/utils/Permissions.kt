/*
 * Checks whether this app's accessibility service and its access to write system settings are
 * granted, and posts a notification telling the user when either is missing. Both public checks
 * return a plain Boolean, so the caller decides what to do on false. Each may also create a
 * NotificationHelper to post the prompt; for the accessibility check this only happens when
 * showNotification is true.
 */
package host.stjin.cometin_shakeactions.utils

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import host.stjin.cometin_shakeactions.notifications.NotificationHelper
import host.stjin.cometin_shakeactions.service.GlobalAccessibilityService

object Permissions {


    /**
     * Returns true only when accessibility is switched on globally and this package's
     * GlobalAccessibilityService is in the colon-separated list of enabled services.
     */
    private fun isAccessibilitySettingsOn(mContext: Context): Boolean {
        var accessibilityEnabled = 0
        // Builds the entry in package/class form, the format used in the enabled-services list,
        // and compares it without regard to case below.
        val service = mContext.packageName + "/" + GlobalAccessibilityService::class.java.canonicalName
        try {
            // If the setting is missing, accessibilityEnabled stays 0 and the method returns
            // false.
            accessibilityEnabled = Settings.Secure.getInt(
                    mContext.applicationContext.contentResolver,
                    Settings.Secure.ACCESSIBILITY_ENABLED)
        } catch (ignored: Settings.SettingNotFoundException) {
        }
        val mStringColonSplitter = TextUtils.SimpleStringSplitter(':')
        if (accessibilityEnabled == 1) {
            val settingValue = Settings.Secure.getString(
                    mContext.applicationContext.contentResolver,
                    Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            // A null list means no service is enabled, so the loop is skipped and the result is
            // false.
            if (settingValue != null) {
                mStringColonSplitter.setString(settingValue)
                while (mStringColonSplitter.hasNext()) {
                    val accessibilityService = mStringColonSplitter.next()
                    if (accessibilityService.equals(service, ignoreCase = true)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * showNotification defaults to true; pass false to check quietly without posting the
     * missing-accessibility notification.
     */
    fun amIAccessibilityService(context: Context, showNotification: Boolean = true): Boolean{
        return if (isAccessibilitySettingsOn(context)){
            true
        } else{
            if (showNotification) {
                val notificationHelper = NotificationHelper(context)
                notificationHelper.noAccessibilityNotification()
            }
            false
        }
    }

    /**
     * System.canWrite requires special permissions which need to be manually granted
     */
    fun doIHaveWritePermissions(context: Context): Boolean {
        // canWrite reports the special write-settings access; when it is absent, a prompt
        // notification is posted before false is returned.
        return if (Settings.System.canWrite(context)) {
            true
        } else {
            val notificationHelper = NotificationHelper(context)
            notificationHelper.noModifySystemSettingsNotification()
            false
        }
    }
}
