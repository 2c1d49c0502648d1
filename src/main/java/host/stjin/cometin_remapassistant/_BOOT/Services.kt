/*
 * Turns the module on or off through ModuleManager; when enabling fails, a dialog is shown only if
 * an activity is available.
 */
package host.stjin.cometin_remapassistant._BOOT

import android.app.Activity
import android.content.Context

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.dialogs.ModuleDialogs

object Services {
    /**
     * Returns the result of ModuleManager.setModuleStatus; on false with a non-null activity, the
     * ModuleDialogs dialog is shown before false is returned.
     */
    fun enableModule(activity: Activity?, context: Context): Boolean {
        // Enable this module
        return if (ModuleManager.setModuleStatus(context, "cometin_remapassistant", true)) {
            true
        } else {
            if (activity != null) {
                ModuleDialogs.reachedMaximumModulesDialog(
                    activity,
                    context
                )
            }
            false
        }
    }

    fun stopAndDisableModule(context: Context, shouldShowToast: Boolean = true) {
        // shouldShowToast is passed straight through and defaults to true.
        ModuleManager.setModuleStatus(context, "cometin_remapassistant", false, shouldShowToast)
    }

    fun bootEnableModule(context: Context): Boolean {
        // Enable this module without an activity, so no dialog can be shown
        return enableModule(null, context)
    }
}
