/*
 * A service that logs each start and then acts on the intent's action: "enable" turns the
 * darker-brightness module on, "disable" stops and disables it, and any other or missing action
 * only logs.
 */
package host.stjin.cometin_darkerbrightness._BOOT

import android.app.Service
import android.content.Intent
import android.os.IBinder

import host.stjin.cometin.utils.log.Log

class ReceiverActivity : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.out(
            applicationContext,
            "ReceiverActivity()",
            "cometin_darkerbrightness",
            "onCreate() Autostart",
            false
        )

        if (intent?.action == "enable") {
            Services.bootEnableModule(applicationContext)
        } else if (intent?.action == "disable") {
            Services.stopAndDisableModule(applicationContext)
        }
        // Returns the base Service's default start mode once the module work for this command has
        // run.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onBind(p0: Intent?): IBinder? {
        return null
    }
}
