/*
 * Turns the pocket-mode module on or off through ModuleManager and keeps the running service and
 * the Quick Settings tile in step. bootEnableModule first records the module as enabled, then
 * starts PocketModeService only if accessibility permission is on; otherwise it posts a
 * notification asking for that permission. stopAndDisableModule records the module as disabled,
 * stops the service if it is running, and asks the tile to refresh.
 */
package host.stjin.cometin_pocketmode._BOOT

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.ServiceTools
import host.stjin.cometin.utils.dialogs.ModuleDialogs
import host.stjin.cometin_pocketmode.notifications.NotificationHelper
import host.stjin.cometin_pocketmode.service.PocketModeService
import host.stjin.cometin_pocketmode.service.QuickSettingsTileService
import host.stjin.cometin_pocketmode.utils.Permissions

object Services {

    fun enableModule(activity: Activity?, context: Context): Boolean {
        // When setModuleStatus returns false, the module limit has been reached. A dialog is shown
        // only when an Activity is passed, so calls from the boot path fail silently.
        return if (ModuleManager.setModuleStatus(context, "cometin_pocketmode", true)) {
            true
        } else {
            //Reached limit of modules
            if (activity != null) {
                ModuleDialogs.reachedMaximumModulesDialog(activity, context)
            }
            false
        }
    }

    fun stopAndDisableModule(context: Context, shouldShowToast: Boolean = true) {
        ModuleManager.setModuleStatus(context, "cometin_pocketmode", false, shouldShowToast)
        stopServices(context)
        updateQSTile(context)
    }


    private fun updateQSTile(context: Context) {
        // requestListeningState exists from API 24, so on older versions the tile is not
        // refreshed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TileService.requestListeningState(
                context,
                ComponentName(context, QuickSettingsTileService::class.java.name)
            )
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
     * The stored status is read again here, so the service only starts if the enable that was just
     * recorded took effect.
     */
    private fun startAllServicesIfModuleIsEnabled(context: Context) {
        // Start PocketMode Service
        if (ModuleManager.getModuleStatus(context, "cometin_pocketmode")) {
            //Make sure there is accessibility permissions
            if (Permissions.isAccessibilitySettingsOn(context)) {
                startPocketModeService(context)
            } else {
                val notificationHelper = NotificationHelper(context)
                notificationHelper.pocketmodeNoAccessibilityPermissions()
            }
        }

    }

    private fun startPocketModeService(context: Context) {
        // The module status is set again before the start intent is sent, and if that is refused
        // no intent goes out.
        if (enableModule(null, context)) {
            val serviceIntent = Intent(context, PocketModeService::class.java)
            serviceIntent.action = "start"
            context.startService(serviceIntent)
        }
    }

    private fun stopPocketModeService(context: Context) {
        // stopService is called only when the service is already running.
        if (ServiceTools.isMyServiceRunning(context, PocketModeService::class.java)) {
            context.stopService(Intent(context, PocketModeService::class.java))
        }
    }

    private fun stopServices(context: Context) {
        stopPocketModeService(context)
    }


}
