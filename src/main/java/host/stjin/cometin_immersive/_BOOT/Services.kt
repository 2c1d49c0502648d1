/*
 * Turns the immersive module on and off by recording its status in ModuleManager, starting or
 * stopping ImmersiveService and AppCheckServices, and asking the quick settings tile to refresh.
 * On boot enable, services start only if the module is enabled and special secure-settings
 * permissions are on; otherwise a notification asks for those permissions. Each public start
 * helper calls enableModule again first, so a service starts only while ModuleManager accepts the
 * enabled status. Disabling clears the status, stops the app check service before the immersive
 * one, and resets immersive mode to 0.
 */
package host.stjin.cometin_immersive._BOOT

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.dialogs.ModuleDialogs
import host.stjin.cometin.utils.securesettings.GlobalPermissions
import host.stjin.cometin_immersive.notifications.NotificationHelper
import host.stjin.cometin_immersive.service.AppCheckServices
import host.stjin.cometin_immersive.service.ImmersiveService
import host.stjin.cometin_immersive.service.QuickSettingsTileService
import host.stjin.cometin_immersive.utils.ServiceTools

object Services {
    /**
     * Returns ModuleManager's answer; on refusal the maximum-modules dialog is shown only when an
     * Activity is given, so background callers just get false.
     */
    fun enableModule(activity: Activity?, context: Context): Boolean {
        return if (ModuleManager.setModuleStatus(context, "cometin_immersive", true)) {
            true
        } else {
            if (activity != null) ModuleDialogs.reachedMaximumModulesDialog(activity, context)
            false
        }
    }

    /**
     * The status is cleared before services are stopped, and the tile refresh comes last;
     * shouldShowToast is passed straight to ModuleManager.
     */
    fun stopAndDisableModule(context: Context, shouldShowToast: Boolean = true) {
        ModuleManager.setModuleStatus(context, "cometin_immersive", false, shouldShowToast)
        stopServices(context)
        updateQSTile(context)
    }

    private fun updateQSTile(context: Context) {
        // TileService.requestListeningState exists from API 24 onward, so older versions skip the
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

    /**
     * Services and the tile are touched only when enableModule succeeds; otherwise nothing is
     * started and false is returned.
     */
    fun bootEnableModule(context: Context): Boolean {
        return if (enableModule(null, context)) {
            startAllServicesIfModuleIsEnabled(context)
            updateQSTile(context)
            true
        } else {
            false
        }
    }

    private fun startAllServicesIfModuleIsEnabled(context: Context) {
        if (ModuleManager.getModuleStatus(context, "cometin_immersive")) {
            if (GlobalPermissions.getShouldUseSpecialPermissions(
                    context,
                    "cometin_immersive"
                )
            ) {
                // The "start" action is set on the intent sent to ImmersiveService.
                startImmersiveService(context, "start")
                // Only start the app check service if usage stats permission is granted, so no user interaction is needed when not ready
                if (ServiceTools.hasUsageStatsPermission(context)) {
                    startAppCheckServices(context)
                }
            } else {
                val notificationHelper = NotificationHelper(context)
                notificationHelper.cometinNoSecureSettingsPermissions()
            }
        }
    }


    fun startImmersiveService(context: Context, action: String?) {
        // Start immersive service
        if (enableModule(null, context)) {
            val immersiveService = Intent(context, ImmersiveService::class.java)
            // A null action leaves the intent without an action.
            action?.let {
                immersiveService.action = it
            }
            context.startService(immersiveService)
        }
    }

    fun stopImmersiveService(context: Context) {
        // Stop immersive service
        if (host.stjin.cometin.utils.ServiceTools.isMyServiceRunning(
                context,
                ImmersiveService::class.java
            )
        ) {
            val immersiveService = Intent(context, ImmersiveService::class.java)
            context.stopService(immersiveService)
        }
        // Immersive mode is reset to 0 even when the service was not running.
        GlobalPermissions.setImmersiveMode(context, 0, null)
    }

    private fun stopAppCheckServices(context: Context) {
        // Stop appListener
        if (host.stjin.cometin.utils.ServiceTools.isMyServiceRunning(
                context,
                AppCheckServices::class.java
            )
        ) {
            val stopAppCheckService = Intent(context, AppCheckServices::class.java)
            context.stopService(stopAppCheckService)
        }
    }

    private fun stopServices(context: Context) {
        // App check is stopped before the immersive service.
        stopAppCheckServices(context)
        stopImmersiveService(context)
    }

    fun startAppCheckServices(context: Context) {
        // Start appListener
        if (enableModule(null, context)) {
            val immersiveService = Intent(context, AppCheckServices::class.java)
            context.startService(immersiveService)
        }
    }

}
