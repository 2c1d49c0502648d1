/*
 * Reads and writes two settings in the private "cometin_fliptoshhh" preferences file, each setter
 * saving asynchronously with apply.
 */
package host.stjin.cometin_fliptoshhh.prefs

import android.content.Context
import android.content.SharedPreferences

class ModulePrefs(context: Context) {
	private val flipToShhhprefs: SharedPreferences = context.getSharedPreferences("cometin_fliptoshhh", Context.MODE_PRIVATE)

	var vibrate: Boolean
		get() = flipToShhhprefs.getBoolean(
			"vibrate_on_dnd_change",
			false
		)
		set(value) {
			flipToShhhprefs.edit().putBoolean("vibrate_on_dnd_change", value).apply()
		}

	/**
	 * Stored as an enum ordinal, defaulting to SMART (1), so reordering DetectionMethod would
	 * change what saved values mean.
	 */
	var detectionMethod: Int
		get() = flipToShhhprefs.getInt(
			"detection_method",
			DetectionMethod.SMART.ordinal
		)
		set(value) {
			flipToShhhprefs.edit().putInt("detection_method", value).apply()
		}

	enum class DetectionMethod {
		SIMPLE,
		SMART
	}


}
