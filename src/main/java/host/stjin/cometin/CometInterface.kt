/*
 * Broadcast receiver that lets another sender switch a module on or off through the "enable" and
 * "disable" string extras. Each given value goes through getModuleID to become a module id. It is
 * then checked with ModuleManager.isModuleInstalled and passed to BootHelper.startBootReceiver or
 * stopBootReceiver. Every failure shows a long Toast. One intent may carry both extras; enable is
 * handled before disable.
 */
package host.stjin.cometin

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log

class CometInterface : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Both the extras bundle and the action must be non-null. An intent with an action but no
        // extras gets the wrong-usage Toast.
        if (intent.extras != null && intent.action != null) {
            val enable = intent.getStringExtra("enable")
            val disable = intent.getStringExtra("disable")

            val bh = BootHelper(context)
            val moduleManager = ModuleManager(context)

            if (enable != null) {
                val enable_module_id = getModuleID(context, enable)
                if (enable_module_id != null) {
                    if (moduleManager.isModuleInstalled(enable_module_id)) {
                        bh.startBootReceiver(enable_module_id)
                    } else {
                        Toast.makeText(context, context.resources.getString(R.string.module_not_installed), Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(context, context.resources.getString(R.string.cometinterface_module_does_not_exist), Toast.LENGTH_LONG).show()
                }
            }

            if (disable != null) {
                val disable_module_id = getModuleID(context, disable)
                if (disable_module_id != null) {
                    if (moduleManager.isModuleInstalled(disable_module_id)) {
                        bh.stopBootReceiver(disable_module_id)
                    } else {
                        Toast.makeText(context, context.resources.getString(R.string.module_not_installed), Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(context, context.resources.getString(R.string.cometinterface_module_does_not_exist), Toast.LENGTH_LONG).show()
                }
            }

        } else {
            Toast.makeText(context, context.resources.getString(R.string.cometinterface_wrong_usage), Toast.LENGTH_LONG).show()
        }
    }

    private fun getModuleID(context: Context, module: String): String? {
        // Any value containing "cometin_" is treated as an id and normalised.
        // "host.stjin.cometin_foo" and "cometin_foo" both become "cometin_foo". No existence check
        // happens here, so an unknown id is caught later by isModuleInstalled.
        return if (module.contains("cometin_")) {
            "cometin_" + module.replace("host.stjin.cometin_", "").replace("cometin_", "")
        } else {
            try {
                ModuleManager.getModuleID(context, module)
            } catch (e: Exception) {
                // Any exception from the name lookup is logged and turned into null, which the
                // caller reports as "module does not exist".
                Log.out(context, "showUnlockDialog()", "host.stjin.cometin", "module $module is not a valid module id or module name", false)
                null
            }
        }
    }
}
