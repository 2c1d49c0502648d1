/*
 * Records which introductions were shown as booleans in a private preference file;
 * setSkipAllIntroductions makes every key read true, and clearSettings resets both.
 */
package host.stjin.cometin.settings

import android.content.Context
import android.content.SharedPreferences

class IntroductionManager(context: Context) {
    private var prefs: SharedPreferences

    init {
        prefs = context.getSharedPreferences("host.stjin.cometin_introduction", Context.MODE_PRIVATE)
    }

    fun putSettingsBool(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getSettingsBool(key: String): Boolean {
        // A key never written reads false, unless "skip_all" is set.
        return prefs.getBoolean(key, false) || prefs.getBoolean("skip_all", false)
    }

    fun clearSettings() {
        prefs.edit().clear().apply()
    }

    fun setSkipAllIntroductions() {
        prefs.edit().putBoolean("skip_all", true).apply()
    }

}
