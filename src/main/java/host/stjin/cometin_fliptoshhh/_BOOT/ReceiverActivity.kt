/*
 * Started service that, on each start command, logs the autostart, then enables the module and
 * starts its services for "enable", or stops and disables it for "disable"; other actions only
 * log.
 */
package host.stjin.cometin_fliptoshhh._BOOT

import android.app.Service
import android.content.Intent
import android.os.IBinder

import host.stjin.cometin.utils.log.Log

class ReceiverActivity : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.out(
            applicationContext,
            "ReceiverActivity()",
            "cometin_fliptoshhh",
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

    override fun onBind(intent: Intent?): IBinder? {
        // Binding is not supported; work arrives only through start intents.
        return null
    }
}
