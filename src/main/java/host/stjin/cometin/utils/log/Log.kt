/*
 * Records debug messages while the cached "debug" flag is on. out writes each message to logcat,
 * appends a timestamped entry to the in-memory app_log list, and can raise an error notification
 * through LogClass. getSystemInfo builds a device summary block that the logging service adds
 * before it dumps app_log to a file.
 */
package host.stjin.cometin.utils.log

import android.content.Context
import android.os.Build
import android.os.PowerManager

import host.stjin.cometin.cache.CacheManager
import host.stjin.cometin.utils.securesettings.hasWriteSecurePermissions

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

object Log {
    /**
     * Grows with every out call while debugging, and only the service's dump action empties it.
     * Its toString form is what ends up in the dump file.
     */
    var app_log: ArrayList<String> = arrayListOf()

    /**
     * Nothing happens unless the "debug" cache flag is true. Each entry reads "<time> ||
     * module;method", then the text and a blank line.
     */
    fun out(context: Context, method: String, module: String, log: String, show_notification: Boolean = false) {
        if (CacheManager(context).getCacheBool("debug")) {
            // Get the stack trace
            val stackTraceElements = Thread.currentThread().stackTrace

            val currentDatetime = getCurrentDateTime()
            val dateTime: String = currentDatetime.toString("yyyy/MM/dd HH:mm:ss")
            if (CacheManager(context).getCacheBool("debug")) {
                android.util.Log.d(module, "$method\n$log")
                app_log.add("$dateTime || $module;$method\n$log\n\n")
            }

            if (show_notification) {
                // Log the error to the notification tray
                LogClass(context).logErrorInNotification(dateTime, method, module, log)
            }
        }
    }

    private fun Date.toString(format: String, locale: Locale = Locale.getDefault()): String {
        val formatter = SimpleDateFormat(format, locale)
        return formatter.format(this)
    }

    private fun getCurrentDateTime(): Date {
        return Calendar.getInstance().time
    }

    fun getSystemInfo(applicationContext: Context): String {
        val pwm: PowerManager =
            applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        val hasIgnoredBatteryOptimizations: Boolean =
            pwm.isIgnoringBatteryOptimizations(applicationContext.packageName)

        return "\nCOMETIN VERSION:275" +
                "\nSYSTEM INFO:" +
                "\nman:" + Build.MANUFACTURER +
                "\nmodel:" + Build.MODEL +
                "\nSDK:" + Build.VERSION.SDK_INT +
                "\nhardware:" + Build.HARDWARE +
                "\nWRITE_SECURE_SETTINGS=" + hasWriteSecurePermissions(applicationContext) +
                "\nIGNORING_BATTERY_OPTIMIZATION=" + hasIgnoredBatteryOptimizations +
                "\n\n======================================================"
    }

}
