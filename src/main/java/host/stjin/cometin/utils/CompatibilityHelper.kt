/*
 * Two device checks: one reads a system property through reflection to detect MIUI, the other
 * accepts the app only when its installer package is on a fixed list.
 */
package host.stjin.cometin.utils

import android.content.Context
import host.stjin.cometin.utils.log.Log

object CompatibilityHelper {


    val miui: Boolean
        get() {
            // SystemProperties is a hidden class, so it is reached through reflection; any failure
            // to look up or invoke it yields false instead of throwing.
            return try {
                val c = Class.forName("android.os.SystemProperties")
                val get = c.getMethod("get", String::class.java)
                (get.invoke(c, "ro.miui.ui.version.code") as String).isNotEmpty()
            } catch (ignore: Exception) {
                false
            }
        }


    fun verifyInstallerId(context: Context): Boolean {
        // A list with valid installers package name
        val validInstallers = listOf("com.android.vending", "com.google.android.feedback")

        Log.out(context, "CompatibilityHelper;verifyInstallerId()", "host.stjin.cometin", validInstallers.toString(), false)

        // To hold installer package name
        val installer = context.packageManager.getInstallerPackageName(context.packageName)
        return installer != null && validInstallers.contains(installer)
    }


}
