/*
 * Controls the ambient display module's lifecycle: enabling it through ModuleManager, starting or
 * stopping its notification listener and always-on service, and refreshing its quick settings
 * tile. Enable paths re-check the module status and two permissions before starting anything, and
 * post a notification for the first missing permission instead. Disabling clears the module
 * status, stops both services, turns heads-up notifications back on and refreshes the tile.
 */
package host.stjin.cometin_ambientdisplay._BOOT

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.service.quicksettings.TileService

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.dialogs.ModuleDialogs
import host.stjin.cometin.utils.securesettings.GlobalPermissions
import host.stjin.cometin_ambientdisplay.notifications.NotificationHelper
import host.stjin.cometin_ambientdisplay.service.AlwaysOnForegroundService
import host.stjin.cometin_ambientdisplay.service.NotificationListener
import host.stjin.cometin_ambientdisplay.service.QuickSettingsTileService
import host.stjin.cometin_ambientdisplay.utils.ServiceTools

object Services {
    /**
     * Enables the module in [ModuleManager]. If that fails and an [activity] is given, the maximum-modules dialog is shown.
     */
    fun enableModule(activity: Activity?, context: Context): Boolean {
        val success = ModuleManager.setModuleStatus(
            context,
            "cometin_ambientdisplay",
            true
        )
        return if (success) true else {
            // Without an activity no dialog can be shown, so boot and service callers only get
            // false.
            if (activity != null) {
                ModuleDialogs.reachedMaximumModulesDialog(activity, context)
            }
            false
        }
    }

    /**
     * Marks the module disabled first, passing shouldShowToast on, then stops both services and
     * refreshes the tile so it reflects the new status.
     */
    fun stopAndDisableModule(context: Context, shouldShowToast: Boolean = true) {
        ModuleManager.setModuleStatus(context, "cometin_ambientdisplay", false, shouldShowToast)
        stopServices(context)
        updateQSTile(context)
    }

    /**
     * Update the QS Tile if the device is >= Android 7
     */
    private fun updateQSTile(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Asks the system to bind the tile service so the tile can refresh its displayed
            // state.
            TileService.requestListeningState(context, ComponentName(context, QuickSettingsTileService::class.java.name))
        }
    }

    /**
     * Enables silently, and only on success starts the services and refreshes the tile; the result
     * reports the enable, not whether any service started.
     */
    fun bootEnableModule(context: Context): Boolean {
        val success = enableModule(null, context)
        if (success) {
            startAllServicesIfModuleIsEnabled(context)
            updateQSTile(context)
        }
        return success
    }

    private fun startAllServicesIfModuleIsEnabled(context: Context) {
        val moduleStatus = ModuleManager.getModuleStatus(context, "cometin_ambientdisplay")
        if (moduleStatus) {
            val nh = NotificationHelper(context)
            val notificationReadPermission = ServiceTools.verifyNotificationPermission(
                context
            )
            // Notification access is checked before overlay permission, so with both missing only
            // the notification-access warning is posted; services start only when both are
            // granted.
            if (notificationReadPermission) {
                val canDrawOverlays = Settings.canDrawOverlays(context)
                if (canDrawOverlays) {
                    startNotificationListenerService(context)
                    startAlwaysOnService(context)
                } else {
                    // Send a notification that proper permissions are not active
                    nh.ambientDisplayNoDrawPermissions()
                }
            } else {
                // Send a notification that proper permissions are not active
                nh.ambientDisplayNoNotificationAccessPermissions()
            }
        }
    }

    private fun stopServices(context: Context) {
        stopNotificationListenerService(context)
        stopAlwaysOnService(context)
    }


    fun stopNotificationListenerService(context: Context) {
        //Stop the notification listener service
        val isServiceRunning = host.stjin.cometin.utils.ServiceTools.isMyServiceRunning(
            context,
            NotificationListener::class.java
        )
        // A stop request is sent only when the shared cometin ServiceTools reports the listener
        // running.
        if (isServiceRunning) {
            context.stopService(Intent(context, NotificationListener::class.java))
        }
    }

    private fun startNotificationListenerService(context: Context) {
        // Re-runs enableModule without an activity, so a refused enable skips the start silently.
        val success = enableModule(null, context)
        if (success) {
            context.startService(Intent(context, NotificationListener::class.java))
        }
    }

    fun stopAlwaysOnService(context: Context) {
        val isServiceRunning = host.stjin.cometin.utils.ServiceTools.isMyServiceRunning(
            context,
            AlwaysOnForegroundService::class.java
        )
        if (isServiceRunning) {
            context.stopService(Intent(context, AlwaysOnForegroundService::class.java))
        }
        // Heads-up notifications are turned back on even when the service was not running.
        GlobalPermissions.setHeadsUpNotificationsEnabled(context, true, null)
    }

    fun startAlwaysOnService(context: Context, action: String? = null) {
        val success = enableModule(null, context)
        if (success) {
            val intent = Intent(context, AlwaysOnForegroundService::class.java)
            if (action != null) {
                intent.action = action
            }
            // From Android O a background start needs startForegroundService, after which the
            // service must call startForeground promptly; older versions use startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
