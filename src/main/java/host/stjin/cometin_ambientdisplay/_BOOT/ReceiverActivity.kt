/*
 * A started, non-bindable Service that logs each start command and switches on the intent action.
 * "enable" runs the boot enable path in Services, "disable" stops the services and disables the
 * module, and any other or null action only logs.
 */
package host.stjin.cometin_ambientdisplay._BOOT

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import host.stjin.cometin.utils.log.Log

class ReceiverActivity : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.out(applicationContext, "ReceiverActivity()", "cometin_ambientdisplay", "onCreate() Autostart", false)
        if (intent?.action == "enable") {
            Services.bootEnableModule(applicationContext)
        } else if (intent?.action == "disable") {
            Services.stopAndDisableModule(applicationContext)
        }
        return super.onStartCommand(intent, flags, startId)
    }
}
