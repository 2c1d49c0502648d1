/*
 * Started service that switches the heads-up module on or off according to the start intent's
 * action. "enable" runs the boot enable path and "disable" stops and disables the module. Any
 * other action, or a null intent, is only logged.
 */
package host.stjin.cometin_headsup._BOOT

import android.app.Service
import android.content.Intent
import android.os.IBinder
import host.stjin.cometin.utils.log.Log

class ReceiverActivity : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.out(
            applicationContext,
            "ReceiverActivity()",
            "cometin_headsup",
            "onCreate() Autostart",
            false
        )
        if (intent?.action == "enable") {
            Services.bootEnableModule(applicationContext)
        } else if (intent?.action == "disable") {
            Services.stopAndDisableModule(applicationContext)
        }
        return super.onStartCommand(intent, flags, startId)
    }
}
