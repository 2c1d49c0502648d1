/*
 * Turns the cometin_sync module on and off through ModuleManager and keeps its notification
 * listener service and quick settings tile in step with that status. The boot path calls
 * enableModule and, on success, starts the listener if notification access is granted, or
 * otherwise posts a notification asking for it, then refreshes the tile. Disabling clears the
 * module status, stops the listener if it is running and refreshes the tile. The activity may be
 * null, so background callers get a plain Boolean instead of the maximum-modules dialog.
 */
package host.stjin.cometin_sync._BOOT

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.dialogs.ModuleDialogs
import host.stjin.cometin_sync.notifications.NotificationHelper
import host.stjin.cometin_sync.service.NotificationListener
import host.stjin.cometin_sync.service.QuickSettingsTileService
import host.stjin.cometin_sync.utils.ServiceTools

object Services {
    /***
     * Enable module
     */
    fun enableModule(activity: Activity?, context: Context): Boolean {
        // setModuleStatus returns false when the module could not be enabled; only when an
        // activity is given does that lead to the maximum-modules dialog.
        return if (ModuleManager.setModuleStatus(context, "cometin_sync", true)) {
            true
        } else {
            if (activity != null) { // Start dialog, otherwise just return false
                ModuleDialogs.reachedMaximumModulesDialog(activity, context)
            }
            false
        }
    }

    /***
     * Disable module
     *
    shouldShowToast: boolean which is passed to setModuleStatus
     */
    fun stopAndDisableModule(context: Context, shouldShowToast: Boolean = true) {
        // Disable module
        ModuleManager.setModuleStatus(context, "cometin_sync", false, shouldShowToast)
        // The listener is stopped and the tile refreshed whatever setModuleStatus returned, since
        // its result is not checked.
        stopServices(context)
        updateQSTile(context)
    }

    private fun updateQSTile(context: Context) {
        // TileService.requestListeningState exists only from API 24 (N), so on older versions the
        // tile is not refreshed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            // Asks the system to start listening on the tile service so that it can redraw with
            // the new module status.
            TileService.requestListeningState(
                context, ComponentName(
                    context,
                    QuickSettingsTileService::class.java.name
                )
            )
        }
    }


    /***
     * Enable module by calling enableModule
     * Then start all services that need to be started again
     */
    fun bootEnableModule(context: Context): Boolean {
        // Passes a null activity because this path has no screen to show a dialog on; services are
        // started and the tile refreshed only if enabling succeeds.
        return if (enableModule(null, context)) {
            startAllServicesIfModuleIsEnabled(context)
            updateQSTile(context)
            true
        } else {
            false
        }
    }

    private fun startAllServicesIfModuleIsEnabled(context: Context) {
        // First check if this module itself is enabled, if not don't do anything
        if (ModuleManager.getModuleStatus(context, "cometin_sync")) {
            // Notification listener
            if (ServiceTools.verifyNotificationPermission(context)) {
                // This calls enableModule again before it starts the service.
                startNotificationListenerService(context)
            } else {
                val notificationHelper = NotificationHelper(context)
                notificationHelper.cometinNoNotificationAccessPermissions()
            }
        }
    }

    private fun stopServices(context: Context) {
        // Notification listener
        stopNotificationListenerService(context)
    }

    fun stopNotificationListenerService(context: Context) {
        // Uses the cometin ServiceTools, not the module's own ServiceTools imported above, so
        // stopService is only sent to a listener that is running.
        if (host.stjin.cometin.utils.ServiceTools.isMyServiceRunning(context, NotificationListener::class.java)) {
            context.stopService(Intent(context, NotificationListener::class.java))
        }
    }

    private fun startNotificationListenerService(context: Context) {
        // Only start the listener if the module could be enabled
        if (enableModule(null, context)) {
            context.startService(Intent(context, NotificationListener::class.java))
        }
    }

}
