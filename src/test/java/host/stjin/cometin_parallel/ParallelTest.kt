/*
 * Drives the work-profile module through Robolectric. Each test either opens the module screen or
 * sends the system's broadcasts, then checks the views, dialogs, toasts, notifications and started
 * activities that follow. The device is shaped per test through the shadow package manager and
 * device policy manager. That lets the same screen be seen on a device without managed users, on
 * one with managed users but no provisioning screen, on one with both, and inside a profile the
 * app owns. Setup and removal go through confirmation dialogs found by their titles, and the
 * module's on/off state is read from ModuleManager.
 */
package host.stjin.cometin_parallel

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import host.stjin.cometin.AppHost
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R as A
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin._parallel.receiver.BasicDeviceAdminReceiver
import host.stjin.cometin._parallel.ui.EnableProfileActivity
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.ServiceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ParallelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val dpm get() = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    /**
     * The app's device admin receiver. The provisioning intent must name it, and the profile-owner
     * checks compare against it.
     */
    private val admin get() = BasicDeviceAdminReceiver.getComponentName(app)

    @Before
    fun setUp() = ServiceHost.prepare()

    /**
     * Defaults to the launch the module manager makes: a ModuleActivity carrying the module key
     * "cometin_parallel". A test may pass the intent the app itself started instead.
     */
    private fun open(intent: Intent = Intent(app, ModuleActivity::class.java).putExtra("module", "cometin_parallel")): ModuleActivity {
        val activity = Robolectric.buildActivity(ModuleActivity::class.java, intent).setup().get()
        AppHost.idle()
        return activity
    }

    /**
     * isShown is true only when the view and every ancestor are visible and attached, so a card
     * inside a hidden section counts as not shown.
     */
    private fun shown(activity: Activity, id: Int) = activity.findViewById<View>(id).isShown

    /** A device that can host a work profile and has the system's provisioning screen. */
    private fun provisioningDevice() {
        val pm = shadowOf(app.packageManager)
        pm.setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true)
        val provisioning = ComponentName("com.android.managedprovisioning", "com.android.managedprovisioning.ProvisionActivity")
        pm.addActivityIfNotPresent(provisioning)
        // Implicit activity starts only match filters that declare CATEGORY_DEFAULT. Without this
        // filter the setup would find no handler for the provisioning action, which is the case
        // the last test covers.
        pm.addIntentFilterForActivity(provisioning, IntentFilter(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    @Test
    fun setUpStartsManagedProfileProvisioningWithTheAdminReceiver() {
        provisioningDevice()
        val activity = open()
        assertTrue(shown(activity, R.id.module_card_set_up_work_profile))
        assertFalse(shown(activity, R.id.module_card_remove_work_profile))

        // The button only asks for confirmation; provisioning starts from the dialog's positive
        // button.
        activity.findViewById<View>(R.id.module_set_up_work_profile_button).performClick()
        AppHost.dialogWith("Set up a work profile?").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle(1)
        // Provisioning is started for a result, so it shows up in this queue and not in the plain
        // started-activity queue.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE, started.intent.action)
        assertEquals(admin, started.intent.getParcelableExtra<ComponentName>(DevicePolicyManager.EXTRA_PROVISIONING_DEVICE_ADMIN_COMPONENT_NAME))
        // The screen waits for the provisioning result, and closes once it is done
        assertFalse(activity.isFinishing)
        // Sends RESULT_OK back as the system screen would when setup completes, which is what
        // triggers the toast and the finish.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(app.getString(R.string.provisioning_done), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun provisionedProfileFinishesSetupAndOpensTheModuleInside() {
        // Inside the new profile the system makes the app profile owner, then tells its receiver
        shadowOf(dpm).setProfileOwner(admin)
        // An explicit broadcast to the admin component, so only the app's own receiver gets the
        // completion.
        app.sendBroadcast(Intent(DeviceAdminReceiver.ACTION_PROFILE_PROVISIONING_COMPLETE).setComponent(admin))
        AppHost.idle(2)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The notification ID is an integer resource of the main app, hence the A alias.
        val finishId = app.resources.getInteger(A.integer.ID_notification_work_profile_finish_setup)
        assertTrue(notifications.getNotification(finishId) != null)

        // The receiver also opens EnableProfileActivity. Setting that activity up clears the
        // finish-setup notification and hands off to MainActivity.
        val enable = shadowOf(app).nextStartedActivity
        assertEquals(EnableProfileActivity::class.java.name, enable.component!!.className)
        Robolectric.buildActivity(EnableProfileActivity::class.java, enable).setup()
        assertEquals(null, notifications.getNotification(finishId))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // MainActivity forwards to the parallel module screen and finishes itself. Its forwarding
        // intent is then opened, as the user would see it.
        val main = AppHost.startMain()
        assertTrue(main.isFinishing)
        val moduleIntent = shadowOf(app).nextStartedActivity
        assertEquals("cometin_parallel", moduleIntent.getStringExtra("module"))
        val activity = open(moduleIntent)
        // Setup inside the profile leaves the module switched on. Because the app is profile
        // owner, the screen offers removal instead of setup.
        assertTrue(ModuleManager.getModuleStatus(app, "cometin_parallel"))
        assertTrue(shown(activity, R.id.module_card_remove_work_profile))
        assertFalse(shown(activity, R.id.module_card_set_up_work_profile))
    }

    @Test
    fun removeInsideTheProfileWipesIt() {
        // Being profile owner is what makes the screen treat itself as running inside the profile.
        shadowOf(dpm).setProfileOwner(admin)
        val activity = open()
        activity.findViewById<View>(R.id.module_remove_work_profile_button).performClick()
        AppHost.dialogWith("Remove the work profile?").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle(1)
        // The count must be exactly one, so confirming once must not wipe twice.
        assertEquals(1L, shadowOf(dpm).wipeCalledTimes)
    }

    @Test
    fun toolbarAndBootSwitchOnlyTheModuleStatus() {
        val activity = open()
        // Tapping the toolbar status switches the module on. The services are settled before the
        // status is read.
        activity.findViewById<Toolbar>(A.id.fragment_module_toolbar_status).performClick()
        ServiceHost.settle()
        assertTrue(ModuleManager.getModuleStatus(app, "cometin_parallel"))
        // At boot a module not set to boot gets "disable"
        BootHelper(app).bootModules()
        AppHost.idle()
        ServiceHost.settle()
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_parallel"))
    }

    // Rules and branches

    @Test
    fun setUpIsOffOnADeviceWithoutManagedUsers() {
        // FEATURE_MANAGED_USERS is never set here, so the package manager reports no managed-user
        // support.
        val activity = open()
        assertFalse(activity.findViewById<View>(R.id.module_set_up_work_profile_button).isEnabled)
        assertEquals("Not supported", activity.findViewById<TextView>(R.id.module_set_up_work_profile_button_text).text.toString())
    }

    @Test
    fun setUpWithoutTheSystemProvisioningScreenOnlyExplains() {
        // Managed users are supported, but no activity handles the provisioning action, so
        // confirming cannot start provisioning.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_MANAGED_USERS, true)
        val activity = open()
        activity.findViewById<View>(R.id.module_set_up_work_profile_button).performClick()
        AppHost.dialogWith("Set up a work profile?").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle(1)
        assertEquals("This device doesn't offer work profile setup", ShadowToast.getTextOfLatestToast())
        // The screen stays open, unlike the successful path, which finishes once the result
        // arrives.
        assertFalse(activity.isFinishing)
    }
}
