/*
 * Handles the system callback that fires once a managed work profile has finished provisioning. It
 * names and enables the profile, lifts the restriction on installing apps from unknown sources,
 * posts the finish-setup notification and opens EnableProfileActivity. Each policy call names this
 * receiver class as the admin through a ComponentName, and the companion exposes that name to
 * other code.
 */
package host.stjin.cometin._parallel.receiver

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.UserManager

import host.stjin.cometin.R
import host.stjin.cometin._parallel.notifications.NotificationHelper
import host.stjin.cometin._parallel.ui.EnableProfileActivity
import host.stjin.cometin.utils.log.Log

class BasicDeviceAdminReceiver : DeviceAdminReceiver() {

    /**
     * The steps run in sequence. A failure in the install-restriction step is caught, so the
     * notification and the activity still appear.
     */
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        enableProfile(context)
        allowNonMarketApps(context)
        createNotification(context)
        // Open the setup activity
        val i = Intent(context, EnableProfileActivity::class.java)
        // NEW_TASK is required because a receiver's context is not an activity and cannot start
        // one otherwise.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(i)
    }

    private fun enableProfile(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val componentName = getComponentName(context)
        dpm.setProfileName(componentName, context.resources.getString(R.string.profile_name))
        // The profile stays hidden to the user until this call marks it enabled, after its name
        // has been set.
        dpm.setProfileEnabled(componentName)
    }

    private fun allowNonMarketApps(context: Context) {
        val devicePolicyManager =
            context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // This is built from the context directly, while getComponentName uses applicationContext.
        // Both resolve to the same package and class, so they name the same admin.
        val adminComponentName = ComponentName(context, BasicDeviceAdminReceiver::class.java)
        // A SecurityException is logged and swallowed so that provisioning completes even if the
        // restriction cannot be cleared.
        try {
            devicePolicyManager.clearUserRestriction(
                adminComponentName,
                UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES
            )
        } catch (e: SecurityException) {
            Log.out(
                context, "allowNonMarketApps()", "host.stjin.cometin",
                e.toString(), false
            )
        }
    }

    private fun createNotification(context: Context) {
        val notificationHelper = NotificationHelper(context)
        notificationHelper.parallelFinishWorkProfileSetupNotification()
    }

    companion object {
        /**
         * Uses applicationContext so callers can pass any context and still get the same component
         * name.
         */
        fun getComponentName(context: Context): ComponentName {
            return ComponentName(
                context.applicationContext,
                BasicDeviceAdminReceiver::class.java
            )
        }
    }
}
