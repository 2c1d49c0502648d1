/*
 * A started Service that turns the shake actions module on or off depending on the intent's
 * action, handing the work to Services.
 */
package host.stjin.cometin_shakeactions._BOOT

import android.app.Service
import android.content.Intent
import android.os.IBinder
import host.stjin.cometin.utils.log.Log

class ReceiverActivity : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.out(applicationContext, "ReceiverActivity()", "cometin_shakeactions", "onCreate() Autostart", false)

        // Only the actions "enable" and "disable" do anything; any other action, or a null intent,
        // just logs.
        if (intent?.action == "enable") {
            Services.bootEnableModule(applicationContext)
        } else if (intent?.action == "disable") {
            Services.stopAndDisableModule(applicationContext)
        }

        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }


}
