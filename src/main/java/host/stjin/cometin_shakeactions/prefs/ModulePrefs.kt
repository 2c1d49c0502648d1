/*
 * Stores the shake-actions module's settings in one private SharedPreferences file, with a typed
 * getter and setter for each fixed key. Action, package name and activity entries take an optional
 * prefix string that is put in front of the key, so each prefix gets its own slot: prefix "2"
 * reads "2action", and with no prefix the key is just "action". Every write goes through
 * edit().apply(), and each getter returns its own default when the key has never been stored.
 */
package host.stjin.cometin_shakeactions.prefs

import android.content.Context
import android.content.SharedPreferences

class ModulePrefs(context: Context) {
    /**
     * The file name is fixed, so every ModulePrefs instance built from any Context of the app
     * reads and writes the same values.
     */
    private val modulePref: SharedPreferences = context.getSharedPreferences("cometin_shakeactions", Context.MODE_PRIVATE)

    fun getAction(amountOfShakedNeeded: String = ""): String? {
        // Returns an empty string when nothing has been stored under the prefixed key.
        return modulePref.getString("${amountOfShakedNeeded}action", "")
    }

    fun setAction(action: String, amountOfShakedNeeded: String = "") {
        modulePref.edit().putString("${amountOfShakedNeeded}action", action).apply()
    }

    fun clearAction(amountOfShakedNeeded: String = "") {
        // After removal, getAction with the same prefix returns its empty default again.
        modulePref.edit().remove("${amountOfShakedNeeded}action").apply()
    }

    fun getPackageName(amountOfShakedNeeded: String = ""): String? {
        return modulePref.getString("${amountOfShakedNeeded}packagename", "")
    }

    fun setPackageName(packagename: String, amountOfShakedNeeded: String = "") {
        modulePref.edit().putString("${amountOfShakedNeeded}packagename", packagename).apply()
    }

    fun getActivity(amountOfShakedNeeded: String = ""): String? {
        return modulePref.getString("${amountOfShakedNeeded}activity", "")
    }

    fun setActivity(activity: String, amountOfShakedNeeded: String = "") {
        modulePref.edit().putString("${amountOfShakedNeeded}activity", activity).apply()
    }

    /**
     * This property has no setter; setFlashLightEnabled writes the same key.
     */
    val flashlightEnabled: Boolean
        get() = modulePref.getBoolean("action_flashlight_enabled", false)

    fun setFlashLightEnabled(enabled: Boolean) {
        modulePref.edit().putBoolean("action_flashlight_enabled", enabled).apply()
    }

    /**
     * Defaults to 1 when nothing has been stored. apply() updates the in-memory values at once, so
     * the getter sees a new value right away even though the disk write happens later.
     */
    var amountOfShakesNeeded: Int
        get() = modulePref.getInt("shake_amountofshakesneeded", 1)
        set(amountOfShakedNeeded) = modulePref.edit().putInt("shake_amountofshakesneeded", amountOfShakedNeeded).apply()

    /**
     * Defaults to 4 when nothing has been stored.
     */
    var sensitivity: Int
        get() = modulePref.getInt("shake_sensitivity", 4)
        set(sensitivity) = modulePref.edit().putInt("shake_sensitivity", sensitivity).apply()

    /**
     * This setting and vibrateOnActionEnabled default to true when unset, while
     * advancedModeEnabled defaults to false.
     */
    var screenOffBehaviourEnabled: Boolean
        get() = modulePref.getBoolean("screen_off_behaviour_enabled", true)
        set(enabled) = modulePref.edit().putBoolean("screen_off_behaviour_enabled", enabled).apply()

    var vibrateOnActionEnabled: Boolean
        get() = modulePref.getBoolean("vibrate_on_action", true)
        set(enabled) = modulePref.edit().putBoolean("vibrate_on_action", enabled).apply()

    var advancedModeEnabled: Boolean
        get() = modulePref.getBoolean("advanced_mode_enabled", false)
        set(enabled) = modulePref.edit().putBoolean("advanced_mode_enabled", enabled).apply()
}
