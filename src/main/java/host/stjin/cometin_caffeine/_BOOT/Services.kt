/*
 * Turns the caffeine module on and off and keeps its timer service and quick settings tile in step
 * with that state. Enabling goes through ModuleManager, which may refuse; a refusal shows a dialog
 * only when an Activity is given, so calls that pass null stay silent. bootEnableModule enables
 * first, then starts TimerService and asks the tile to refresh. stopAndDisableModule clears the
 * status first, stops the running timer and refreshes the tile last.
 */
package host.stjin.cometin_caffeine._BOOT

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.ServiceTools
import host.stjin.cometin.utils.dialogs.ModuleDialogs
import host.stjin.cometin_caffeine.service.CaffeineTileService
import host.stjin.cometin_caffeine.service.TimerService

object Services {
    fun enableModule(activity: Activity?, context: Context): Boolean {
        return if (ModuleManager.setModuleStatus(context, "cometin_caffeine", true)) {
            true
        } else {
            // Device currently has maximum reached, notify user!
            if (activity != null) {
                ModuleDialogs.reachedMaximumModulesDialog(activity, context)
            }

            false
        }
    }

    /**
     * shouldShowToast is passed straight to ModuleManager; the tile refresh comes after the timer
     * is stopped, so the tile is re-bound once the service is gone.
     */
    fun stopAndDisableModule(context: Context, shouldShowToast: Boolean = true) {
        ModuleManager.setModuleStatus(context, "cometin_caffeine", false, shouldShowToast)
        stopServices(context)
        updateQSTile(context)

    }

    private fun updateQSTile(context: Context) {
        // TileService and requestListeningState exist only from API 24 (N), so older devices skip
        // the refresh entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TileService.requestListeningState(
                context, ComponentName(
                    context,
                    CaffeineTileService::class.java.name
                )
            )
        }
    }

    // Function used for quick autostart after boot
    fun bootEnableModule(context: Context): Boolean {
        // Check if module can start
        if (enableModule(null, context)) {
            // Module can start, start any service that's enabled
            startAllServicesIfModuleIsEnabled(context)
            updateQSTile(context)
            return true
        } else {
            return false
        }
    }

    private fun startAllServicesIfModuleIsEnabled(context: Context) {
        // Check if module is enabled
        if (ModuleManager.getModuleStatus(context, "cometin_caffeine")) {
            // Start timer service
            startTimerService(context)


        }
    }

    private fun stopServices(
        context: Context
    ) {
        stopTimerService(context)
    }

    private fun stopTimerService(
        context: Context,
    ) {
        // Stops only when the service is found running, so calling this with nothing running does
        // nothing.
        if (ServiceTools.isMyServiceRunning(context, TimerService::class.java)) {
            context.stopService(Intent(context, TimerService::class.java))
        }
    }

    private fun startTimerService(
        context: Context
    ) {
        // Re-checks the module status through enableModule with no Activity, so a refusal here
        // starts nothing and shows no dialog.
        if (enableModule(null, context)) {
            context.startService(Intent(context, TimerService::class.java))
        }
    }
}
