/*
 * Service entry point that switches the caffeine module by intent action: "enable" runs the boot
 * enable path in Services, "disable" stops and disables it, and any other action only logs. It
 * refuses binding by returning null.
 */
package host.stjin.cometin_caffeine._BOOT

import android.app.Service
import android.content.Intent
import android.os.IBinder

import host.stjin.cometin.utils.log.Log

class ReceiverActivity : Service() {

    override fun onBind(p0: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.out(applicationContext, "ReceiverActivity()", "cometin_caffeine", "onCreate() Autostart", false)
        if (intent?.action == "enable") {
            Services.bootEnableModule(applicationContext)
        } else if (intent?.action == "disable") {
            Services.stopAndDisableModule(applicationContext)
        }
        return super.onStartCommand(intent, flags, startId)
    }
}
