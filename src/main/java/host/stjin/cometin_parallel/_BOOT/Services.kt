/*
 * Switches the cometin_parallel module's status off in ModuleManager, passing the caller's
 * shouldShowToast flag through (true by default).
 */
package host.stjin.cometin_parallel._BOOT

import android.content.Context

import host.stjin.cometin.modules.ModuleManager

object Services {

    fun stopAndDisableModule(context: Context, shouldShowToast: Boolean = true) {
        ModuleManager.setModuleStatus(context, "cometin_parallel", false, shouldShowToast)
    }
}
