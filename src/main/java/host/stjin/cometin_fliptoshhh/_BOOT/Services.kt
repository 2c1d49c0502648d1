package host.stjin.cometin_fliptoshhh._BOOT

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.service.quicksettings.TileService

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.dialogs.ModuleDialogs
import host.stjin.cometin_fliptoshhh.notifications.NotificationHelper
import host.stjin.cometin_fliptoshhh.service.FlipToShhhService
import host.stjin.cometin_fliptoshhh.service.QuickSettingsTileService
import host.stjin.cometin_fliptoshhh.utils.ServiceTools

object Services {

	fun enableModule(activity: Activity?, context: Context): Boolean {
		return if (ModuleManager.setModuleStatus(context, "cometin_fliptoshhh", true)) {
			//module enabled
			true
		} else {
			//module disabled, meaning max reached
			if (activity != null) ModuleDialogs.reachedMaximumModulesDialog(activity, context)
			// With a null activity, as on the boot path, no dialog is shown and the caller only
			// gets false.
			false
		}
	}

	fun stopAndDisableModule(context: Context, shouldShowToast: Boolean = true) {
		//Disable the module
		ModuleManager.setModuleStatus(context, "cometin_fliptoshhh", false, shouldShowToast)

		//Stop all services
		stopServices(context)

		//Update QS Tile
		updateQSTile(context)
	}

	private fun updateQSTile(context: Context) {
		// TileService.requestListeningState exists only from API 24, so the tile refresh is
		// skipped on older devices.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			TileService.requestListeningState(context, ComponentName(context, QuickSettingsTileService::class.java.name))
		}
	}

	fun bootEnableModule(context: Context): Boolean {
		return if (enableModule(null, context)) {
			//A module is enabled and the maximum of modules has not been reached
			startAllServicesIfModuleIsEnabled(context)

			//Update QS Tile
			updateQSTile(context)
			true
		} else {
			//The maximum of modules has been reached
			false
		}
	}


	private fun startAllServicesIfModuleIsEnabled(context: Context) {
		//Start the FlipToShhh service if it is enabled
		if (ModuleManager.getModuleStatus(context, "cometin_fliptoshhh")) {
			// Without Do Not Disturb access the service is not started; a notification asks the
			// user to grant it instead.
			if (ServiceTools.checkDNDPermissions(context)) {
				//Start the foreground service and let it run until it's stopped
				startFlipToShhhService(context)
			} else {
				//Do not start the foreground service and instead notify the user to allow DND permissions to work
				NotificationHelper(context).flipToShhhNoDNDPermissions()
			}

		}
	}

	private fun startFlipToShhhService(context: Context) {
		// The module status is set again here, so the service starts only if enabling still
		// succeeds within the module maximum.
		if (enableModule(null, context)) {
			val intent = Intent(context, FlipToShhhService::class.java)
			intent.action = "start"
			context.startService(intent)
		}
	}

	private fun stopFlipToShhhService(context: Context) {
		// stopService is sent only when the service is found running.
		if (host.stjin.cometin.utils.ServiceTools.isMyServiceRunning(context, FlipToShhhService::class.java)) {
			context.stopService(Intent(context, FlipToShhhService::class.java))
		}
	}

	private fun stopServices(context: Context) {
		stopFlipToShhhService(context)
	}

}
