/*
 * Stores the module's settings in one private SharedPreferences file: a global orientation, one
 * orientation per package under keys prefixed "ORIENTATION_", and a boolean flag. Per-package
 * values are written or removed by setOrientationForPackage, read back with a fallback the caller
 * chooses, and counted by scanning every key. All writes use apply(), so they are saved in the
 * background.
 */
package host.stjin.cometin_betterrotation.prefs

import android.content.Context
import android.content.SharedPreferences

class ModulePrefs(context: Context) {
    private val betterRotationPrefs: SharedPreferences =
        context.getSharedPreferences("cometin_betterrotation", Context.MODE_PRIVATE)

    /**
     * Global orientation value, which reads as 2 until it has been set.
     */
    var orientation: Int
        get() = betterRotationPrefs.getInt("orientation", 2)
        set(orientation) {
            betterRotationPrefs.edit()
                .putInt("orientation", orientation)
                .apply()
        }

    /**
     * Returns the package's stored value, otherwise defaultOrientation, or -1 when that is null.
     * For example, with no entry and a default of 1 the result is 1.
     */
    fun getOrientationModeForPackage(packagename: String, defaultOrientation: Int?): Int {
        return if (defaultOrientation != null) {
            betterRotationPrefs.getInt("ORIENTATION_$packagename", defaultOrientation)
        } else {
            betterRotationPrefs.getInt("ORIENTATION_$packagename", -1)
        }
    }

    fun setOrientationForPackage(packagename: String, orientation: Int) {
        // -1 means the package has no value of its own, so the key is removed and later reads fall
        // back to the default.
        if (orientation == -1) {
            betterRotationPrefs.edit()
                .remove("ORIENTATION_$packagename")
                .apply()
        } else {
            betterRotationPrefs.edit()
                .putInt("ORIENTATION_$packagename", orientation)
                .apply()
        }
    }

    fun getPackageOrientationCount(): Int {
        var count = 0
        for (entry in betterRotationPrefs.all.entries) {
            val settingID = entry.key
            // Matches the prefix anywhere in the key, not just at its start.
            if (settingID.contains("ORIENTATION_")) {
                count++
            }
        }
        return count
    }

    var changeNativeOrientation: Boolean
        get() = betterRotationPrefs.getBoolean("change_native_orientation", false)
        set(changeNativeOrientation) {
            betterRotationPrefs.edit()
                .putBoolean("change_native_orientation", changeNativeOrientation)
                .apply()
        }
}
