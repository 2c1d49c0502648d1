/*
 * Enables, disables and starts the shake actions module. The module status is written through
 * ModuleManager first, then ShakeDetectorService is started or stopped and the quick settings tile
 * is asked to refresh. On boot the path runs bootEnableModule, then enableModule, then a status
 * check before the service starts.
 */
package host.stjin.cometin_shakeactions._BOOT

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.ServiceTools
import host.stjin.cometin.utils.dialogs.ModuleDialogs
import host.stjin.cometin_shakeactions.service.QuickSettingsTileService
import host.stjin.cometin_shakeactions.service.ShakeDetectorService

object Services {

    /**
     * Returns ModuleManager's answer. When it refuses and an activity is given, the
     * maximum-modules dialog is shown; with a null activity it fails quietly.
     */
    fun enableModule(activity: Activity?, context: Context): Boolean {
        val moduleID = "cometin_shakeactions"
        //Validate if user can enable additional modules
        return if (ModuleManager.setModuleStatus(context, moduleID, true)) {
            true
        } else {
            activity?.let { ModuleDialogs.reachedMaximumModulesDialog(it, context) }
            false
        }
    }

    fun stopAndDisableModule(context: Context, shouldShowToast: Boolean = true) {
        /*  Stop all running services. */

        ModuleManager.setModuleStatus(context, "cometin_shakeactions", false, shouldShowToast)
        stopServices(context)
        // This runs after the status change, so the tile reads the new state the next time it
        // listens.
        updateQSTile(context)
    }

    private fun updateQSTile(context: Context) {
        // TileService.requestListeningState exists from API 24 (N), so older devices skip the
        // refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TileService.requestListeningState(
                context,
                ComponentName(
                    context,
                    QuickSettingsTileService::class.java.name
                )
            )
        }
    }

    fun bootEnableModule(context: Context): Boolean {
        return if (enableModule(null, context)) {
            /* Start all functions */
            startAllServicesIfModuleIsEnabled(context)
            updateQSTile(context)
            true
        } else {
            false
        }
    }

    private fun stopServices(context: Context) {
        stopShakeDetectorService(context)
    }

    private fun startAllServicesIfModuleIsEnabled(context: Context) {
        if (ModuleManager.getModuleStatus(context, "cometin_shakeactions")) {
            startShakeDetectorService(context)
        }
    }

    /**
     * Calls enableModule again with no activity, so a refused status write starts nothing and
     * shows no dialog.
     */
    private fun startShakeDetectorService(context: Context) {
        /* Start if the module was enabled properly, forcing skip dialogue */
        if (enableModule(null, context)) {
            val intent = Intent(context, ShakeDetectorService::class.java)
            intent.action = "start"
            context.startService(intent)
        }
    }

    private fun stopShakeDetectorService(context: Context) {
        // Only stops the service when ServiceTools reports it running.
        if (ServiceTools.isMyServiceRunning(context, ShakeDetectorService::class.java)) {
            context.stopService(Intent(context, ShakeDetectorService::class.java))
        }
    }
}
