package host.stjin.cometin_darkerbrightness.prefs

import android.content.Context
import android.content.SharedPreferences

/**
 * The module's own settings, in the file that its notification also reads ("brightness").
 * The level runs from 0 (no dimming) to OverlayShowingService.MAX_LEVEL (darkest).
 */
class ModulePrefs(context: Context) {

    private val darkerBrightnessPrefs: SharedPreferences =
        context.getSharedPreferences("cometin_darkerbrightness", Context.MODE_PRIVATE)

    var useBlueLightFilter: Boolean
        get() = darkerBrightnessPrefs.getBoolean("blue_light_filter", false)
        set(value) = darkerBrightnessPrefs.edit().putBoolean("blue_light_filter", value).apply()

    /** The stored level, or defaultLevel while none has been saved. */
    fun getBrightnessLevel(defaultLevel: Int): Int {
        return darkerBrightnessPrefs.getInt("brightness", defaultLevel)
    }

    fun setBrightnessLevel(level: Int) {
        darkerBrightnessPrefs.edit().putInt("brightness", level).apply()
    }
}
