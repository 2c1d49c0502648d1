/*
 * Started service that logs each start command and then acts on the intent's action. "enable"
 * enables the app-lock module through Services, and "disable" stops and disables it. Any other or
 * null action is only logged.
 */
package host.stjin.cometin_applock._BOOT

import android.app.Service
import android.content.Intent
import android.os.IBinder

import host.stjin.cometin.utils.log.Log

class ReceiverActivity : Service() {

    /**
     * Binding returns no interface; work arrives only through start intents handled in
     * onStartCommand.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.out(applicationContext, "ReceiverActivity()", "cometin_applock", "onCreate() Autostart", false)
        if (intent?.action == "enable") {
            Services.bootEnableModule(applicationContext)
        } else if (intent?.action == "disable") {
            Services.stopAndDisableModule(applicationContext)
        }
        return super.onStartCommand(intent, flags, startId)
    }
}
