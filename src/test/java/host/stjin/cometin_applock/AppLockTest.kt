/*
 * Drives the App lock settings screen hosted by ModuleActivity: switching the module on, choosing
 * the locked apps in a dialog, and the warning shown for missing permissions. Each test opens the
 * screen with the module name as an extra and dismisses any dialog shown at start. Results are
 * read from ModulePrefs, the notification manager and the shadow activity's queue of started
 * activities. Services asked for by the status toggle run through Device, and tearDown stops them
 * all so none carries into the next test.
 */
package host.stjin.cometin_applock

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import host.stjin.cometin.AppHost
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin_applock.prefs.ModulePrefs
import host.stjin.cometin_applock.ui.ConfigurePasswordActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/** The App lock screen, opened from the module manager, and what it saves. */
@RunWith(RobolectricTestRunner::class)
class AppLockTest {
    /**
     * A new one for each test; constructing it clears the static state of AppCheckServices.
     */
    private lateinit var device: Device

    @Before
    fun setUp() {
        AppHost.prepare()
        device = Device()
    }

    /**
     * Stops every service still held, so no service instance carries into the next test.
     */
    @After
    fun tearDown() = device.stopAll()

    /**
     * Each call builds a new activity. Any dialog shown on opening is dismissed so it doesn't sit
     * over the views the test clicks.
     */
    private fun openScreen(): ActivityController<ModuleActivity> {
        val intent = Intent(device.app, ModuleActivity::class.java).putExtra("module", "cometin_applock")
        val controller = Robolectric.buildActivity(ModuleActivity::class.java, intent).setup()
        AppHost.idle()
        AppHost.shownDialog()?.dismiss()
        return controller
    }

    private fun View.tap() {
        // Idling after the click lets the handler's posted work finish before the test asserts.
        performClick()
        AppHost.idle()
    }

    /**
     * After flipping the status, the services that the change asked for are run, so they actually
     * start.
     */
    private fun ModuleActivity.toggleStatus() {
        findViewById<View>(host.stjin.cometin.R.id.fragment_module_toolbar_status).performClick()
        AppHost.idle()
        device.runServices()
    }

    @Test
    fun enablingWithoutSecretNotifiesAndSetupButtonOpensConfiguration() {
        // No password is configured in this test, so enabling the module should only raise the
        // not-configured notice.
        device.grant()
        val activity = openScreen().get()
        activity.toggleStatus()
        // The module turns on even without a secret.
        assertTrue(ModuleManager.getModuleStatus(activity, "cometin_applock"))
        val nm = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // The notice is looked up by the app's own id resource; tapping it should open this same
        // screen for this module.
        val notification = nm.getNotification(activity.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_applocker_not_configured))
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ModuleActivity::class.java.name, opens.component!!.className)
        assertEquals("cometin_applock", opens.getStringExtra("module"))

        // The setup button on the card opens the password configuration.
        activity.findViewById<View>(R.id.module_card_lock_apps_configure_password).performClick()
        assertEquals(ConfigurePasswordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun lockedAppsAreChosenFromLauncherApps() {
        device.grant()
        // Both apps get launcher entries, which is what makes them appear in the chooser.
        device.install("com.example.bank", "Bank")
        device.install("com.example.notes", "Notes")
        val activity = openScreen().get()
        activity.toggleStatus()
        // Read again after each dialog closes, so each assertion sees what was just saved.
        val prefs = ModulePrefs(activity)

        // Each click on the card builds a new dialog, and the latest dialog is the one just built.
        fun choose(): AlertDialog {
            activity.findViewById<View>(R.id.module_card_lock_apps_button).performClick()
            AppHost.idle()
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        // Labels come from the adapter, not from the row views.
        fun AlertDialog.labels() = (0 until listView.adapter.count).map { listView.adapter.getItem(it).toString() }

        var dialog = choose()
        assertTrue(dialog.labels().containsAll(listOf("Bank", "Notes")))
        // Bank's position is used both as the adapter position and as the child index for the
        // click.
        val bank = dialog.labels().indexOf("Bank")
        dialog.listView.performItemClick(dialog.listView.getChildAt(bank), bank, bank.toLong())
        // The positive button saves the ticked apps.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).tap()
        assertEquals(setOf("com.example.bank"), prefs.getLockedApps())

        // Reopened, the saved app is ticked; "select all" locks every launcher app.
        dialog = choose()
        // Reopening ticks only the saved app.
        assertTrue(dialog.listView.isItemChecked(dialog.labels().indexOf("Bank")))
        assertFalse(dialog.listView.isItemChecked(dialog.labels().indexOf("Notes")))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).tap()
        // Select all also covers this app's own package, since it has a launcher entry too.
        assertTrue(prefs.getLockedApps()!!.containsAll(listOf("com.example.bank", "com.example.notes", activity.packageName)))

        // The neutral button clears the choice to an empty set, not null.
        choose().getButton(AlertDialog.BUTTON_NEUTRAL).tap()
        assertEquals(emptySet<String>(), prefs.getLockedApps())

        // Ticks left without saving lock nothing.
        dialog = choose()
        // Bank is ticked again, but the dialog is cancelled without saving.
        dialog.listView.performItemClick(dialog.listView.getChildAt(bank), bank, bank.toLong())
        dialog.cancel()
        AppHost.idle()
        assertEquals(emptySet<String>(), ModulePrefs(activity).getLockedApps())
    }

    @Test
    fun missingPermissionsShowWarningWhoseDialogOpensBothSettings() {
        // Both grants are withheld, so the warning should count two missing permissions.
        device.grant(usageAccess = false, overlay = false)
        val activity = openScreen().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.module_warning_card_include).visibility)
        activity.findViewById<View>(host.stjin.cometin.R.id.module_warning_card_sub).performClick()
        AppHost.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(device.texts(dialog.window!!.decorView).contains("Permissions required (2)"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).tap()
        // The positive button opens two settings screens; they are keyed by action so their order
        // doesn't matter.
        val opened = listOf(shadowOf(activity).nextStartedActivity, shadowOf(activity).nextStartedActivity).associateBy { it.action }
        // The overlay screen is opened for this package through a package: URI.
        assertEquals("package:" + activity.packageName, opened[Settings.ACTION_MANAGE_OVERLAY_PERMISSION]!!.dataString)
        assertTrue(opened.containsKey(Settings.ACTION_USAGE_ACCESS_SETTINGS))

        // Back from settings with both granted, the warning goes.
        device.grant()
        // A newly opened screen checks the grants again and hides the warning.
        openScreen().get().let { assertEquals(View.GONE, it.findViewById<View>(R.id.module_warning_card_include).visibility) }
    }
}
