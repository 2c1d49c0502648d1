/*
 * Wraps the private "cometin_immersive" SharedPreferences: a global immersive mode that defaults
 * to 0, plus per-package modes stored under "IMMERSIVEMODE_" followed by the package name, where
 * -1 means no per-package entry.
 */
package host.stjin.cometin_immersive.prefs

import android.content.Context
import android.content.SharedPreferences

class ModulePrefs(context: Context) {
    private val immersivePref: SharedPreferences = context.getSharedPreferences(
        "cometin_immersive",
        Context.MODE_PRIVATE
    )

    var immersiveMode: Int
        get() = immersivePref.getInt("immersivemode", 0)
        set(i) = immersivePref.edit().putInt("immersivemode", i).apply()

    /**
     * A null default gives -1, the same value setImmersiveModeForPackage treats as "no entry".
     */
    fun getImmersiveModeForPackage(packagename: String, defaultImmersiveMode: Int?): Int {
        return if (defaultImmersiveMode != null) {
            immersivePref.getInt("IMMERSIVEMODE_$packagename", defaultImmersiveMode)
        } else {
            immersivePref.getInt("IMMERSIVEMODE_$packagename", -1)
        }
    }

    /**
     * Passing -1 deletes the key instead of storing it, so later reads fall back to the caller's
     * default, or -1 when that default is null.
     */
    fun setImmersiveModeForPackage(packagename: String, i: Int) {
        if (i == -1) {
            // Remove pref
            immersivePref.edit().remove("IMMERSIVEMODE_$packagename").apply()
        } else {
            // Set pref
            immersivePref.edit().putInt("IMMERSIVEMODE_$packagename", i).apply()
        }

    }

    fun getPackageImmersiveModeCount(): Int {
        var i = 0
        // Counts keys containing the prefix anywhere; the global "immersivemode" key is lowercase
        // and the match is case-sensitive, so it is not counted.
        immersivePref.all.forEach { (pref) ->
            if (pref.contains("IMMERSIVEMODE_")) {
                i++
            }
        }

        return i
    }

}
