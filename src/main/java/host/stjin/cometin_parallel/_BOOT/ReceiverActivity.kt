/*
 * Started service that logs each start and, when the starting intent's action is "disable",
 * switches the cometin_parallel module off through Services.
 */
package host.stjin.cometin_parallel._BOOT

import android.app.Service
import android.content.Intent
import android.os.IBinder

import host.stjin.cometin.utils.log.Log

class ReceiverActivity : Service() {


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.out(applicationContext, "ReceiverActivity()", "cometin_parallel", "onCreate() Autostart", false)
        when (intent?.action) {
            "enable" -> {

            }
            "disable" -> {
                Services.stopAndDisableModule(applicationContext)
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Returning null makes this service start-only, so it cannot be bound.
        return null
    }
}
