/*
 * Broadcast receiver for power events. On boot it resets global and secure permission settings to
 * their defaults. It starts ComponentService when the "run_componentservice" setting is on. It
 * then boots modules through BootHelper and schedules a backup. On shutdown, reboot or quickboot
 * power-off it resets only the global settings and stops every installed module.
 */
package host.stjin.cometin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.settings.SettingsManager
import host.stjin.cometin.ui.migrationtool.MigrationToolManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin.utils.securesettings.GlobalPermissions
import host.stjin.cometin.utils.securesettings.SecurePermissions

class Powermanager : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                GlobalPermissions.restoreToDefault(context)
                SecurePermissions.restoreToDefault(context)
                if (SettingsManager(context).getSettingsBool("run_componentservice")) {
                    val bootIntent = Intent(context, ComponentService::class.java)
                    // Android O and later limit background service starts, so
                    // startForegroundService is used there. ComponentService meets its duty by
                    // calling startForeground in onStartCommand.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(bootIntent)
                    } else {
                        context.startService(bootIntent)
                    }
                }
                Log.out(context, "Autostart()", "host.stjin.cometin", "BroadcastReceiver() Autostart", false)
                BootHelper(context).bootModules()
                MigrationToolManager(context).scheduleBackup()
            }
            Intent.ACTION_SHUTDOWN,
            Intent.ACTION_REBOOT,
            "android.intent.action.QUICKBOOT_POWEROFF" -> {
                //shutdown / reboot
                stopAllServices(context)
            }
        }
    }

    private fun stopAllServices(context: Context) {
        // Unlike the boot path, only GlobalPermissions is restored here; SecurePermissions is left
        // as it is.
        GlobalPermissions.restoreToDefault(context)
        // Stop all modules
        BootHelper(context).stopAllModules()
    }
}
