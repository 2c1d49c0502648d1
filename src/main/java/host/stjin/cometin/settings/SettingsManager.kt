/*
 * Wraps the app's default shared preferences with typed getters and setters; every write uses
 * apply(), so it is visible in memory at once and saved to disk in the background.
 */
package host.stjin.cometin.settings

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import java.util.HashSet

class SettingsManager constructor(context: Context) {
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    fun putSettingsBool(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getSettingsBool(key: String): Boolean {
        return prefs.getBoolean(key, false)
    }

    fun putSettingsString(key: String, string: String) {
        prefs.edit().putString(key, string).apply()
    }

    /**
     * Returns null when the key was never stored.
     */
    fun getSettingsString(key: String): String? {
        return prefs.getString(key, null)
    }


    fun putStringSet(key: String, mutableset: MutableSet<String>) {
        // Removes the key first, then writes the set in a second apply; the edits are applied in
        // that order.
        prefs.edit().remove(key).apply()
        prefs.edit().putStringSet(key, mutableset).apply()
    }

    @SuppressLint("MutatingSharedPrefs")
    fun getStringSet(key: String): Set<String>? {
        return prefs.getStringSet(key, HashSet())
    }

    fun clearSettings() {
        prefs.edit().clear().apply()
    }

}
