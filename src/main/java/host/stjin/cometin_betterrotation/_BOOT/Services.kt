/*
 * Runs the cometin_betterrotation module's lifecycle: it records the on/off status through
 * ModuleManager, starts or stops RotationControlService and AppCheckServices, and asks the quick
 * settings tile to refresh. On the boot path, bootEnableModule calls enableModule and then checks
 * the overlay, write-settings and usage-stats permissions in that order, posting a notification
 * for the first of the first two that is missing. Each start helper calls enableModule again
 * before starting its service, so a refused status change blocks the start. Disabling clears the
 * status first, then stops whichever services are running, then refreshes the tile.
 */
package host.stjin.cometin_betterrotation._BOOT

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.service.quicksettings.TileService

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.dialogs.ModuleDialogs
import host.stjin.cometin_betterrotation.notifications.NotificationHelper
import host.stjin.cometin_betterrotation.service.AppCheckServices
import host.stjin.cometin_betterrotation.service.QuickSettingsTileService
import host.stjin.cometin_betterrotation.service.RotationControlService
import host.stjin.cometin_betterrotation.utils.ServiceTools

object Services {

     /**
      * Returns ModuleManager.setModuleStatus's result. When that result is false, the
      * maximum-modules dialog appears only if an Activity was given. Background callers pass null
      * and get a silent false.
      */
     fun enableModule(activity: Activity?, context: Context) : Boolean {
        val moduleStatus = ModuleManager.setModuleStatus(context, "cometin_betterrotation", true)
        if (moduleStatus){
            return true
        } else {
            // Maximum number of enabled modules reached
            if (activity != null) {
                ModuleDialogs.reachedMaximumModulesDialog(activity, context)
            }
            return false
        }
    }

    /**
     * shouldShowToast is passed straight to ModuleManager. The services are stopped after the
     * status is cleared, and the tile is refreshed last so that it re-reads the new state.
     */
    fun stopAndDisableModule(context: Context, shouldShowToast: Boolean = true) {
        ModuleManager.setModuleStatus(
                context,
                "cometin_betterrotation",
                false,
                shouldShowToast
        )
        stopServices(context)
        updateQSTile(context)
    }

    private fun updateQSTile(context: Context) {
        // TileService.requestListeningState exists only from API 24 (N). On older versions the
        // tile is not asked to refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TileService.requestListeningState(
                    context,
                    ComponentName(context, QuickSettingsTileService::class.java.name)
            )
        }
    }

    /**
     * Function that enables the module and starts the app services
     */
    fun bootEnableModule(context: Context): Boolean {
        // Passes a null Activity so that no dialog is attempted from a boot or service context. A
        // false result means nothing is started and the tile is not refreshed.
        if (enableModule(null, context)) {
            startAllServicesIfModuleIsEnabled(context)
            updateQSTile(context)
            return true
        } else {
            return false
        }
    }

    private fun startAllServicesIfModuleIsEnabled(context: Context) {
        if (ModuleManager.getModuleStatus(context, "cometin_betterrotation")) {

            val notificationHelper = NotificationHelper(context)

            // Overlay permission is checked first, and write-settings permission is checked only
            // once overlay is granted. Missing usage-stats permission posts no notification and
            // only leaves AppCheckServices unstarted.
            if (ServiceTools.checkDrawOverlayPermission(context)) {
                // Draw on top permissions granted
                if (Settings.System.canWrite(context)) {
                    // Write settings permission granted
                    startRotationControlService(context, "restart")

                    if (ServiceTools.hasUsageStatsPermission(context)) {
                        // Usage stats permissions granted, start app service
                        startAppCheckServices(context)
                    }
                } else {
                    // Write settings permissions not garanted, notify user
                    notificationHelper.betterRotationNoWriteSettingsPermissions()
                }
            } else {
                // Draw on top permissions not garanted, notify user
                notificationHelper.betterRotationNoDrawPermissions()
            }
        }
    }

    private fun stopServices(context: Context) {
        stopRotationControlService(context)
        stopAppCheckServices(context)
    }

    fun startAppCheckServices(context: Context) {
        // Re-sets the module status to enabled on every call. If ModuleManager refuses, for
        // example because the module limit is reached, the service is not started.
        if (enableModule(null, context)) {
            context.startService(Intent(context, AppCheckServices::class.java))
        }
    }

    private fun stopAppCheckServices(context: Context) {
        // stopService is sent only when isMyServiceRunning reports the service as running.
        if (host.stjin.cometin.utils.ServiceTools.isMyServiceRunning(
                        context,
                        AppCheckServices::class.java
                )
        ) {
            context.stopService(Intent(context, AppCheckServices::class.java))
        }
    }

    fun stopRotationControlService(context: Context) {
        if (host.stjin.cometin.utils.ServiceTools.isMyServiceRunning(
                        context,
                        RotationControlService::class.java
                )
        ) {
            context.stopService(Intent(context, RotationControlService::class.java))
        }
    }

    fun startRotationControlService(context: Context, action: String?) {
        if (enableModule(null, context)) {
            val serviceIntent = Intent(context, RotationControlService::class.java)
            // With a null action the intent is built but the service is never started.
            if (action != null) {
                serviceIntent.action = action
                context.startService(serviceIntent)
            }
        }
    }

}
