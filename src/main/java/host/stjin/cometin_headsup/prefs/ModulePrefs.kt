/*
 * Stores, in a private preferences file, the set of package names that the heads-up module
 * excludes from hiding. An absent key reads as an empty set.
 */
package host.stjin.cometin_headsup.prefs

import android.content.Context
import android.content.SharedPreferences

class ModulePrefs(context: Context) {
	private val headsupPref: SharedPreferences = context.getSharedPreferences(
		"cometin_headsup", Context.MODE_PRIVATE
	)

	fun getExcludedApps(): MutableSet<String>? {
		return headsupPref.getStringSet("excluded_apps", HashSet())
	}

	fun setExcludedApps(excluded_apps: MutableSet<String>) {
		headsupPref.edit().remove("excluded_apps").apply()
		headsupPref.edit().putStringSet("excluded_apps", excluded_apps).apply()
	}


}
