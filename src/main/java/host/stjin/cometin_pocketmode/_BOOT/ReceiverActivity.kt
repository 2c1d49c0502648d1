/*
 * Starts as a service and routes its start intent: the action "enable" turns the module on and
 * starts its services, and "disable" stops them and turns it off.
 */
package host.stjin.cometin_pocketmode._BOOT

import android.app.Service
import android.content.Intent
import android.os.IBinder
import host.stjin.cometin.utils.log.Log

class ReceiverActivity : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.out(applicationContext, "ReceiverActivity()", "cometin_pocketmode", "onCreate() Autostart", false)

        // A null intent or action matches neither branch, so nothing changes.
        if (intent?.action.equals("enable")) {
            Services.bootEnableModule(applicationContext)
        } else if (intent?.action.equals("disable")) {
            Services.stopAndDisableModule(applicationContext)
        }

        return super.onStartCommand(intent, flags, startId)
    }
}
