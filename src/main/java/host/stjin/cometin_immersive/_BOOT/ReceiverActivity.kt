/*
 * Runs as a started service, logs each start, then enables or disables the immersive module
 * through Services depending on the intent's action.
 */
package host.stjin.cometin_immersive._BOOT

import android.app.Service
import android.content.Intent
import android.os.IBinder

import host.stjin.cometin.utils.log.Log

class ReceiverActivity : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        Log.out(
            applicationContext,
            "ReceiverActivity()",
            "cometin_immersive",
            "onCreate() Autostart",
            false
        )


        // A null intent or any other action does nothing beyond the log entry.
        if (intent?.action == "enable") {
            Services.bootEnableModule(applicationContext)
        } else if (intent?.action == "disable") {
            Services.stopAndDisableModule(applicationContext)
        }
        return super.onStartCommand(intent, flags, startId)
    }


    /**
     * Binding is refused, so the service can only be started.
     */
    override fun onBind(p0: Intent?): IBinder? {
        return null
    }
}
