/*
 * Checks whether a service class is running by scanning the services ActivityManager reports as
 * running and matching on the fully qualified class name.
 */
package host.stjin.cometin.utils

import android.app.ActivityManager
import android.content.Context

object ServiceTools {
    fun isMyServiceRunning(
        context: Context,
        serviceClass: Class<*>
    ): Boolean {
        val manager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }
}
