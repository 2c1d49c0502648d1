/*
 * Wraps the private "cometin_sync" SharedPreferences file with getters and setters for the sync
 * notification, icon visibility and excluded-app settings, and every setter writes asynchronously
 * with apply().
 */
package host.stjin.cometin_sync.prefs

import android.content.Context
import android.content.SharedPreferences

class ModulePrefs(context: Context) {
    private val syncPref: SharedPreferences = context.getSharedPreferences("cometin_sync", Context.MODE_PRIVATE)

    fun getSyncNotifications(): Boolean {
        return syncPref.getBoolean("sync_notifications", false)
    }

    fun setSyncNotifications(newValue: Boolean) {
        syncPref.edit().putBoolean("sync_notifications", newValue).apply()
    }

    /**
     * The key stores the inverse: setShowIcon(true) writes hide_icon=false, and with no key stored
     * the icon counts as shown.
     */
    fun getShowIcon(): Boolean {
        return !syncPref.getBoolean("hide_icon", false)
    }

    fun setShowIcon(newValue: Boolean) {
        syncPref.edit().putBoolean("hide_icon", !newValue).apply()
    }

    fun getExcludedApps(): MutableSet<String>? {
        return syncPref.getStringSet("excluded_apps", HashSet<String>())
    }

    fun setExcludedApps(excluded_apps: Set<String>) {
        syncPref.edit().remove("excluded_apps").apply()
        syncPref.edit().putStringSet("excluded_apps", excluded_apps).apply()
    }

}
