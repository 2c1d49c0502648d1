/*
 * Stores this module's settings in the private "cometin_caffeine" SharedPreferences file.
 */
package host.stjin.cometin_caffeine.prefs

import android.content.Context
import android.content.SharedPreferences

class ModulePrefs(context: Context) {

    private val caffeinePrefs: SharedPreferences =
        context.getSharedPreferences("cometin_caffeine", Context.MODE_PRIVATE)


    /**
     * Defaults to false when unset; writes use apply, so they are saved in the background.
     */
    var turnOffScreen: Boolean
        get() {
            return caffeinePrefs.getBoolean("turn_off_screen", false)
        }
        set(value) {
            caffeinePrefs.edit().putBoolean("turn_off_screen", value).apply()
        }

}
