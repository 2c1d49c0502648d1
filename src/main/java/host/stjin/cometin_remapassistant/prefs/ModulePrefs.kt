package host.stjin.cometin_remapassistant.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The remap choice: what the assistant gesture does ("button_*", "accessibilityAction_*",
 * "action_*" or "app_<label>" with its package and activity), and the stored torch state.
 */
class ModulePrefs(context: Context) {
    private val modulePref: SharedPreferences = context.getSharedPreferences("cometin_remapassistant", Context.MODE_PRIVATE)

    val action: String?
        get() = modulePref.getString("action", "")

    fun setAction(action: String) {
        modulePref.edit().putString("action", action).apply()
    }

    val packageName: String?
        get() = modulePref.getString("packagename", "")

    fun setPackagename(packagename: String) {
        modulePref.edit().putString("packagename", packagename).apply()
    }

    /** An empty activity means the package's default launcher entry. */
    val activity: String?
        get() = modulePref.getString("activity", "")

    fun setActivity(activity: String) {
        modulePref.edit().putString("activity", activity).apply()
    }

    val flashlightEnabled: Boolean
        get() = modulePref.getBoolean("action_flashlight_enabled", false)

    fun setFlashLightEnabled(enabled: Boolean) {
        modulePref.edit().putBoolean("action_flashlight_enabled", enabled).apply()
    }
}
