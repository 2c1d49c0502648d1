/*
 * Switches the app-lock module on and off. It sets the module status through ModuleManager, starts
 * or stops AppCheckServices to match, and refreshes the Quick Settings tile. bootEnableModule is
 * the start path: it enables the module, then checks usage-access permission, overlay permission
 * and setup state in that order. For the first check that fails, it posts a notification instead
 * of starting the service. stopAndDisableModule reverses this by clearing the status, stopping the
 * service and refreshing the tile. The module status held by ModuleManager is the state that most
 * paths here read or write.
 */
package host.stjin.cometin_applock._BOOT

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.service.quicksettings.TileService

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.dialogs.ModuleDialogs
import host.stjin.cometin_applock.notifications.NotificationHelper
import host.stjin.cometin_applock.prefs.ModulePrefs
import host.stjin.cometin_applock.service.AppCheckServices
import host.stjin.cometin_applock.service.QuickSettingsTileService
import host.stjin.cometin_applock.utils.ServiceTools

object Services {

    /**
     * Returns true when ModuleManager accepts the enable. On false, the maximum-modules dialog is
     * shown only if an activity was passed, so callers passing null get no UI.
     */
    fun enableModule(activity: Activity?, context: Context): Boolean {
        return if (ModuleManager.setModuleStatus(context, "cometin_applock", true)) {
            true
        } else {
            // Max reached!
            activity?.let { ModuleDialogs.reachedMaximumModulesDialog(it, context) }
            false
        }
    }

    fun stopAndDisableModule(context: Context, shouldShowToast: Boolean = true) {
        ModuleManager.setModuleStatus(context, "cometin_applock", false, shouldShowToast)
        stopServices(context)
        updateQSTile(context) // update the tile
    }

    /**
     * TileService.requestListeningState exists only from API 24 (N), so older devices skip the
     * tile refresh.
     */
    private fun updateQSTile(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TileService.requestListeningState(context, ComponentName(context, QuickSettingsTileService::class.java.name))
        }
    }

    fun bootEnableModule(context: Context): Boolean {
        return if (enableModule(null, context)) {
            startAllServicesIfModuleIsEnabled(context)
            updateQSTile(context)
            true
        } else {
            false
        }
    }

    /**
     * Only the first failing check posts a notification, so a device missing both permissions
     * first hears only about usage access.
     */
    private fun startAllServicesIfModuleIsEnabled(context: Context) {
        if (ModuleManager.getModuleStatus(context, "cometin_applock")) {
            val nh = NotificationHelper(context)

            if (!ServiceTools.hasUsageStatsPermission(context)) {
                nh.appLockNoUsageStatsPermissions()
            } else if (!Settings.canDrawOverlays(context)) {
                nh.appLockNoDrawPermissions()
            } else {
                // Start the main service
                if (ModulePrefs(context).getIsSetup()) {
                    startAppCheckServices(context)
                } else {
                    nh.appLockNotSetup()
                }
            }

        }
    }

    private fun stopServices(context: Context) {
        stopAppCheckServices(context)
    }

    private fun stopAppCheckServices(context: Context) {
        if (host.stjin.cometin.utils.ServiceTools.isMyServiceRunning(
                context,
                AppCheckServices::class.java
            )
        ) {
            context.stopService(
                Intent(
                    context,
                    AppCheckServices::class.java
                )
            )
        }
    }

    /**
     * Sets the module status to enabled again before starting, and starts nothing if ModuleManager
     * refuses the enable.
     */
    fun startAppCheckServices(context: Context) {
        if (enableModule(null, context)) {
            context.startService(Intent(context, AppCheckServices::class.java))
        }

    }

}
