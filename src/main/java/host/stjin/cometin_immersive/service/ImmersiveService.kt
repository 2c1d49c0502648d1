/*
 * Applies an immersive mode through GlobalPermissions and keeps a foreground notification while it
 * is active. A "start" intent sets the mode from its "immersivemode" extra, falling back to the
 * stored global mode. A "stop" intent tears the service down. onDestroy resets the mode to 0 and
 * also runs when onStartCommand finds the module inactive.
 */
package host.stjin.cometin_immersive.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin.utils.securesettings.GlobalPermissions
import host.stjin.cometin_immersive._BOOT.Services
import host.stjin.cometin_immersive.notifications.NotificationHelper
import host.stjin.cometin_immersive.prefs.ModulePrefs

class ImmersiveService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.out(
            applicationContext,
            "ImmersiveService;onDestroy():",
            "cometin_immersive",
            "Killing service...",
            false
        )
        // Every teardown path resets the mode to 0, including direct calls from onStartCommand.
        GlobalPermissions.setImmersiveMode(applicationContext, 0, "cometin_immersive")
        Services.stopImmersiveService(applicationContext)
        stopForeground(true)
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_immersive")) {
            // Only start the service if the module is active
            intent?.let { intent1 ->
                Log.out(
                    applicationContext,
                    "ImmersiveService;onStartCommand():",
                    "cometin_immersive",
                    "Starting service with action " + intent1.action + "...",
                    false
                )

                // Any other action, or a null action, is only logged.
                when (intent1.action) {
                    "start" -> {
                        // The per-app mode that AppCheckServices sends with "start", else the
                        // stored global mode.
                        val modulePreferences = ModulePrefs(applicationContext)
                        // Example: an extra of 2 applies mode 2, and an intent without the extra
                        // applies modulePreferences.immersiveMode.
                        GlobalPermissions.setImmersiveMode(
                            applicationContext,
                            intent1.getIntExtra("immersivemode", modulePreferences.immersiveMode),
                            "cometin_immersive"
                        )

                        // Start the foreground service notification
                        val notificationHelper = NotificationHelper(applicationContext)
                        // Repeated "start" intents post the notification again under the same id,
                        // so only one notification remains.
                        this.startForeground(
                            applicationContext.resources.getInteger(R.integer.ID_notification_immersive_foreground_service),
                            notificationHelper.immersiveForegroundNotification()
                        )
                    }

                    "stop" -> {
                        // The mode is not reset here; that happens in onDestroy once stopSelf
                        // destroys the service.
                        Services.stopImmersiveService(applicationContext)
                        stopForeground(true)
                        stopSelf()
                    }
                }
            }
        } else {
            onDestroy()
        }
        return START_STICKY
    }
}
