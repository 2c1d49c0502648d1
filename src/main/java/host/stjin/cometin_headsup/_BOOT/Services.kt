/*
 * Holds the module's start and stop paths, which the boot service, the quick settings tile and the
 * listener itself all share. Enabling first records the module status through ModuleManager. It
 * then starts the notification listener if notification access is granted, or posts a notification
 * asking for that access. Stopping records the disabled status, stops the listener if it is
 * running and turns heads-up back on. Both paths end by asking the quick settings tile to refresh,
 * so the tile rereads the status.
 */
package host.stjin.cometin_headsup._BOOT

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.dialogs.ModuleDialogs
import host.stjin.cometin.utils.securesettings.GlobalPermissions
import host.stjin.cometin_headsup.notifications.NotificationHelper
import host.stjin.cometin_headsup.service.NotificationListener
import host.stjin.cometin_headsup.service.QuickSettingsTileService
import host.stjin.cometin_headsup.utils.ServiceTools

object Services {

    fun enableModule(
        activity: Activity?,
        context: Context
    ): Boolean {
        // A false result is treated as a refused status change. When an activity is given, the
        // maximum-modules dialog is shown; the boot and tile paths pass null and only get false.
        val moduleStateChange = ModuleManager.setModuleStatus(context, "cometin_headsup", true)

        return if (moduleStateChange) {
            true
        } else {
            if (activity != null) {
                ModuleDialogs.reachedMaximumModulesDialog(activity, context)
            }
            false
        }
    }

    fun stopAndDisableModule(
        context: Context,
        shouldShowToast: Boolean = true
    ) {
        ModuleManager.setModuleStatus(
            context,
            "cometin_headsup",
            false,
            shouldShowToast
        )
        stopServices(context)
        updateQSTile(context)
    }

    /**
     * TileService exists from API 24 onward, so older releases skip the refresh.
     */
    private fun updateQSTile(applicationContext: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Let the tile refresh its state
            TileService.requestListeningState(
                applicationContext, ComponentName(
                    applicationContext,
                    QuickSettingsTileService::class.java.name
                )
            )
        }
    }


    /**
     * Returns true only when the status change succeeded, so the tile marks itself active only in
     * that case. Services start only after the status is recorded, because both
     * startAllServicesIfModuleIsEnabled and the listener read that status.
     */
    fun bootEnableModule(
        context: Context
    ): Boolean {
        return if (enableModule(
                null,
                context
            )
        ) {
            startAllServicesIfModuleIsEnabled(context)
            updateQSTile(context)
            true
        } else {
            false
        }
    }

    private fun startAllServicesIfModuleIsEnabled(applicationContext: Context) {
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_headsup")) {
            if (ServiceTools.verifyNotificationPermission(applicationContext)) {
                startNotificationListenerService(applicationContext)
            } else {
                NotificationHelper(applicationContext).cometinNoNotificationAccessPermissions()
            }
        }
    }


    private fun stopServices(applicationContext: Context) {
        stopNotificationListenerService(applicationContext)
    }

    /**
     * Heads-up is turned back on only when a running listener was found and stopped. If no
     * listener was running, the global setting is left as it is.
     */
    private fun stopNotificationListenerService(applicationContext: Context) {
        if (host.stjin.cometin.utils.ServiceTools.isMyServiceRunning(
                applicationContext,
                NotificationListener::class.java
            )
        ) {
            applicationContext.stopService(
                Intent(
                    applicationContext,
                    NotificationListener::class.java
                )
            )
            setHidingHeadsUp(applicationContext, true)
        }
    }

    private fun setHidingHeadsUp(applicationContext: Context, setHidingHeadsUp: Boolean) {
        GlobalPermissions.setHeadsUpNotificationsEnabled(
            applicationContext,
            setHidingHeadsUp,
            null
        )
    }

    /**
     * The enabled flag passed here is false, so heads-up is switched off before the listener
     * starts.
     */
    private fun startNotificationListenerService(applicationContext: Context) {
        if (enableModule(null, applicationContext)) {
            setHidingHeadsUp(applicationContext, false)
            applicationContext.startService(
                Intent(
                    applicationContext,
                    NotificationListener::class.java
                )
            )
        }
    }


}
