/*
 * Stores one boot flag per module id in the "host.stjin.cometin_BOOT" preferences. It starts or
 * stops modules by sending an "enable" or "disable" intent to each module's _BOOT.ReceiverActivity
 * component. bootModules walks the installed modules and, on background threads, starts the
 * flagged ones and stops the rest. stopAllModules sends "disable" to every installed module
 * whatever its flag. startBootReceiver and stopBootReceiver never change the stored flag; only
 * setShouldBoot does.
 */
package host.stjin.cometin._BOOT

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import org.jetbrains.anko.doAsync

class BootHelper(private val context: Context) {

    private var prefs: SharedPreferences =
            context.getSharedPreferences("host.stjin.cometin_BOOT", Context.MODE_PRIVATE)
    private val moduleManager = ModuleManager(context, null)

    fun setShouldBoot(module_id: String, boot: Boolean) {
        prefs.edit().putBoolean(module_id, boot).apply()
    }

    fun shouldBoot(module_id: String): Boolean {
        // A module id with no stored entry counts as false, so modules never flagged are stopped
        // at boot.
        return prefs.getBoolean(module_id, false)
    }

    fun getAmountOfModuleThatShouldBoot(): Int {
        var amount = 0
        // Only entries whose value is exactly Boolean true are counted; {a=true, b=false} gives 1.
        // The count comes from the stored preferences, not from the installed list, so flags for
        // modules no longer installed still count.
        prefs.all.forEach {
            if (it.value == true) {
                amount += 1
            }
        }
        return amount
    }

    fun bootModules() {
        Log.out(context, "BootHelper;bootModules()", "host.stjin.cometin", "Starting services...", false)
        reportInstallState()
        moduleManager.getInstalledModules().forEach {
            //Launch enabled modules on itself
            doAsync {
                launchBootReceiver(it)
            }
        }
    }

    private fun reportInstallState() {
        Log.out(context, "BootHelper;reportInstallState()", "host.stjin.cometin", moduleManager.getInstalledModules().toString(), false)
    }

    private fun launchBootReceiver(module_id: String) {
        if (shouldBoot(module_id)) {
            try {
                startBootReceiver(module_id)
            } catch (e: Exception) {
                Log.out(context, "BootHelper;launchBootReceiver()", "host.stjin.cometin", e.toString(), false)
            }

        } else {
            try {
                stopBootReceiver(module_id)
            } catch (e: Exception) {
                Log.out(context, "BootHelper;launchBootReceiver()", "host.stjin.cometin", e.toString(), false)
            }
        }
    }

    fun stopBootReceiver(module_id: String) {
        val componentServiceIntent = Intent()
        // The class name is built from the id, so "cometin_foo" targets
        // "host.stjin.cometin_foo._BOOT.ReceiverActivity" inside the host.stjin.cometin package.
        // The action carries the command.
        componentServiceIntent.setClassName("host.stjin.cometin", "host.stjin.$module_id._BOOT.ReceiverActivity")
        componentServiceIntent.action = "disable"
        componentServiceIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startService(componentServiceIntent)
    }

    fun startBootReceiver(module_id: String) {
        val componentServiceIntent = Intent()
        // Same target as stopBootReceiver; only the "enable" action differs.
        componentServiceIntent.setClassName("host.stjin.cometin", "host.stjin.$module_id._BOOT.ReceiverActivity")
        componentServiceIntent.action = "enable"
        componentServiceIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startService(componentServiceIntent)
    }

    fun stopAllModules() {
        Log.out(context, "BootHelper;stopAllModules()", "host.stjin.cometin", "Stopping all modules/services...", false)
        reportInstallState()
        // Every installed module gets "disable", whatever its shouldBoot flag.
        moduleManager.getInstalledModules().forEach {
            //Stop any running modules
            stopBootReceiver(it)
        }
    }
}
