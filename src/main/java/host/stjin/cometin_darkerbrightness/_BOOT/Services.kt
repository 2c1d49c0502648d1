/*
 * Turns the darker-brightness module on and off. Enabling records the status through
 * ModuleManager. On the boot path it then starts the overlay service if accessibility access is
 * on, or posts a notification asking for it. Disabling clears the status, stops the overlay
 * service if it is running and refreshes the Quick Settings tile. startOverlayShowingService
 * enables the module again before each start, so it can be called without enabling first.
 */
package host.stjin.cometin_darkerbrightness._BOOT

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.ServiceTools
import host.stjin.cometin.utils.dialogs.ModuleDialogs
import host.stjin.cometin_darkerbrightness.notifications.NotificationHelper
import host.stjin.cometin_darkerbrightness.service.OverlayShowingService
import host.stjin.cometin_darkerbrightness.service.QuickSettingsTileService
import host.stjin.cometin_darkerbrightness.utils.Permissions

object Services {

    /**
     * Returns whether ModuleManager accepted the enabled status. When it is refused, the
     * maximum-modules dialog appears only if an activity was passed, so calls with null, as on the
     * boot path, show nothing.
     */
    fun enableModule(activity: Activity?, context: Context): Boolean {
        val setModuleStatus =
            ModuleManager.setModuleStatus(context, "cometin_darkerbrightness", true)
        return if (setModuleStatus) {
            true
        } else {
            activity?.let {
                ModuleDialogs.reachedMaximumModulesDialog(it, context)
            }
            false
        }
    }

    /**
     * Order matters here: the stored status is cleared first, then the overlay service stops, and
     * the tile is refreshed last. shouldShowToast is only passed through to ModuleManager.
     */
    fun stopAndDisableModule(context: Context, shouldShowToast: Boolean = true) {
        ModuleManager.setModuleStatus(context, "cometin_darkerbrightness", false, shouldShowToast)
        stopServices(context)
        updateQSTile(context)
    }

    private fun updateQSTile(context: Context) {
        // TileService.requestListeningState needs API 24, so older devices skip the tile refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            TileService.requestListeningState(
                context,
                ComponentName(context, QuickSettingsTileService::class.java.name)
            )
        }
    }

    /**
     * Returns false and starts nothing when the module cannot be enabled. Otherwise it starts the
     * services and refreshes the tile.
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

    /**
     * Reads the stored status again rather than relying on the caller. The overlay starts only
     * with accessibility access; without it, a notification points the user to the settings.
     */
    private fun startAllServicesIfModuleIsEnabled(context: Context) {
        if (ModuleManager.getModuleStatus(
                context,
                "cometin_darkerbrightness"
            )
        ) {
            if (Permissions.isAccessibilitySettingsOn(context)) {
                startOverlayShowingService(context, null)
            } else {
                NotificationHelper(context).darkerBrightnessNoAccessibilityPermissions()
            }
        }
    }

    private fun stopServices(context: Context) {
        stopOverlayShowingService(context)
    }

    private fun stopOverlayShowingService(context: Context) {
        // Stops the service only if ServiceTools reports it as running.
        if (ServiceTools.isMyServiceRunning(context, OverlayShowingService::class.java)) {
            context.stopService(Intent(context, OverlayShowingService::class.java))
        }
    }

    /**
     * A null brightness starts the service with no action. Any other value sets the action
     * "brightness" and carries the value in the "brightness_value" extra. Nothing starts if
     * enableModule refuses.
     */
    fun startOverlayShowingService(context: Context, brightness: Int?) {
        if (enableModule(null, context)) {
            val intent = Intent(context, OverlayShowingService::class.java)
            if (brightness != null) {
                intent.putExtra("brightness_value", brightness)
                intent.action = "brightness"
            }
            context.startService(intent)
        }
    }

}
