/*
 * A started service that enables the sync module when the intent's action is "enable" and stops
 * and disables it when the action is "disable". Any other action, or a null intent, is only
 * logged.
 */
package host.stjin.cometin_sync._BOOT

import android.app.Service
import android.content.Intent
import android.os.IBinder
import host.stjin.cometin.utils.log.Log

class ReceiverActivity : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.out(
            applicationContext, "ReceiverActivity()", "cometin_sync", "onCreate() Autostart", false
        )
        if (intent?.action == "enable") {
            Services.bootEnableModule(applicationContext)
        } else if (intent?.action == "disable") {
            Services.stopAndDisableModule(applicationContext)

        }

        // The start mode comes from the Service superclass default.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
