/*
 * Holds a handle to the private shared preferences named after the module, opened when the object
 * is constructed.
 */
package host.stjin.cometin_pocketmode.prefs

import android.content.Context
import android.content.SharedPreferences

class ModulePrefs(context: Context) {
    private val pocketmodeprefs: SharedPreferences =
        context.getSharedPreferences("cometin_pocketmode", Context.MODE_PRIVATE)
}
