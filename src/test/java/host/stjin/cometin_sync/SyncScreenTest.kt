/*
 * Tests the sync module's screen as ModuleActivity shows it. It covers the toolbar switch, the
 * notification sync and notes icon cards, and the excluded apps dialog. It also covers the
 * snackbar and warning card shown when the cloud link or listener access is missing. openEnabled
 * clicks the toolbar status and then runs the queued service, which must carry "enable". Because
 * runStartedService takes that intent off the queue, later calls see the next service. enabled()
 * reads a component's package manager state, so tests can see the launcher entries change.
 */
package host.stjin.cometin_sync

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.snackbar.Snackbar
import host.stjin.cometin.AppHost
import host.stjin.cometin.R as A
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin_sync.service.NotificationListener
import host.stjin.cometin_sync.ui.notes.LaunchNotes
import host.stjin.cometin_sync.ui.notes.NoteManagerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 1: the module's screen in ModuleActivity, as the module manager opens it. */
@RunWith(RobolectricTestRunner::class)
class SyncScreenTest {
    private val app get() = SyncHost.app
    /**
     * The same "cometin_sync" preference file the screen's switches write.
     */
    private val prefs get() = app.getSharedPreferences("cometin_sync", Context.MODE_PRIVATE)

    @Before
    fun setUp() = SyncHost.prepare()

    /** Opens the screen with the module switched on from its toolbar, as a user does. */
    private fun openEnabled(): ModuleActivity {
        val activity = SyncHost.openModule().get()
        // Clicking the toolbar status view is how a user switches the module on.
        activity.findViewById<View>(A.id.fragment_module_toolbar_status).performClick()
        AppHost.idle()
        // Runs the started service so the module actually starts, and checks that it was asked to
        // enable.
        assertEquals("enable", SyncHost.runStartedService()!!.action)
        return activity
    }

    /**
     * Anything but explicitly disabled counts, so a component left in its default state is
     * enabled.
     */
    private fun enabled(cls: Class<*>) =
        app.packageManager.getComponentEnabledSetting(ComponentName(app, cls)) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED

    @Test
    fun toolbarSwitchesModuleOnThroughItsBootServiceAndStartsTheListener() {
        SyncHost.link()
        SyncHost.grantNotificationAccess()
        openEnabled()
        assertTrue(ModuleManager.getModuleStatus(app, "cometin_sync"))
        // With the enable intent taken off the queue, the next started service is the notification
        // listener.
        assertEquals(NotificationListener::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Enabling leaves both notes components, the manager and its launcher entry, enabled.
        assertTrue(enabled(NoteManagerActivity::class.java) && enabled(LaunchNotes::class.java))
    }

    @Test
    fun notificationSyncSwitchPostsTestNotificationThenStopsListener() {
        SyncHost.link()
        SyncHost.grantNotificationAccess()
        val activity = openEnabled()
        // Runs the listener so that it is running before notification sync is switched.
        SyncHost.runStartedService() // the notification listener
        // The first click turns sync on and posts a test notification.
        activity.findViewById<View>(R.id.module_notification_sync_switch_card).performClick()
        AppHost.idle()
        assertTrue(prefs.getBoolean("sync_notifications", false))
        val nm = app.getSystemService(NotificationManager::class.java)
        val test = shadowOf(nm).getNotification(app.resources.getInteger(A.integer.ID_notification_sync_test))
        assertEquals("Test notification", test.extras.getString("android.title"))

        // The second click turns sync off and records a stop request for the listener.
        activity.findViewById<View>(R.id.module_notification_sync_switch_card).performClick()
        AppHost.idle()
        assertFalse(prefs.getBoolean("sync_notifications", true))
        assertEquals(NotificationListener::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun notesIconSwitchTurnsTheLauncherEntryOffAndOn() {
        SyncHost.link()
        SyncHost.grantNotificationAccess()
        val activity = openEnabled()
        val card = activity.findViewById<View>(R.id.module_notes_app_icon_switch_card)
        card.performClick()
        AppHost.idle()
        // hide_icon true goes with the LaunchNotes launcher entry being disabled.
        assertTrue(prefs.getBoolean("hide_icon", false))
        assertFalse(enabled(LaunchNotes::class.java))
        // Icon and sync both off: the screen offers to switch the module off; the user keeps it.
        assertTrue(AppHost.shownDialog() is AlertDialog)
        // Dismissing the dialog leaves the module on.
        AppHost.shownDialog()!!.dismiss()

        card.performClick()
        AppHost.idle()
        assertFalse(prefs.getBoolean("hide_icon", true))
        assertTrue(enabled(LaunchNotes::class.java))
        // Turning the icon back on also updates the card's label to "On".
        assertEquals("On", activity.findViewById<TextView>(R.id.module_notes_app_icon_switch_text).text)
    }

    @Test
    fun excludedAppsAreChosenInTheDialogAndSaved() {
        // Installed so the dialog lists it under the label "Chat".
        SyncHost.installApp("org.example.chat", "Chat")
        SyncHost.link()
        SyncHost.grantNotificationAccess()
        val activity = openEnabled()
        activity.findViewById<View>(R.id.module_card_notification_sync_exclude_apps_card_button).performClick()
        AppHost.idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // The row is found by its label, not by a fixed index.
        val row = (0 until list.adapter.count).first { list.adapter.getItem(it) == "Chat" }
        // getChildAt returns null when that row has no view, and the list itself is passed
        // instead.
        list.performItemClick(list.getChildAt(row) ?: list, row, row.toLong())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        // The choice is made by label but saved as the package name.
        assertEquals(setOf("org.example.chat"), prefs.getStringSet("excluded_apps", null))

        // Closing the dialog without saving keeps what was saved.
        activity.findViewById<View>(R.id.module_card_notification_sync_exclude_apps_card_button).performClick()
        AppHost.idle()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        // Clicking the same row again unticks it, and cancel closes the dialog without the
        // positive button.
        again.listView.performItemClick(again.listView.getChildAt(row) ?: again.listView, row, row.toLong())
        again.cancel()
        // Mode 0 is MODE_PRIVATE, so this reads the same file as prefs.
        assertEquals(setOf("org.example.chat"), SyncHost.app.getSharedPreferences("cometin_sync", 0).getStringSet("excluded_apps", null))
    }

    @Test
    fun withoutCloudLinkFixLeadsToTheCloudAccountScreen() {
        // No device is linked in this test.
        val controller = SyncHost.openModule()
        val snackbarText = controller.get().findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        assertEquals(app.getString(A.string.cometin_cloud_not_configured), snackbarText.text)
        controller.get().findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        val result = shadowOf(controller.get())
        // The activity returns RESULT_OK with module_to_browse_to set to the cloud screen's
        // navigation id, then finishes.
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(A.id.nav_modules_cometin_cloud, result.resultIntent.getIntExtra("module_to_browse_to", 0))
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun withoutNotificationAccessTheWarningCardOpensTheListenerSettings() {
        SyncHost.link()
        // Listener access is not granted, so starting the module posts the access request.
        val activity = openEnabled()
        // Booted without access: a notification asks for it.
        val nm = app.getSystemService(NotificationManager::class.java)
        assertNotNull(shadowOf(nm).getNotification(app.resources.getInteger(A.integer.ID_notification_notification_access_permissions_required_sync)))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.module_warning_card_include).visibility)
        // The sync switch stays disabled while access is missing.
        assertFalse(activity.findViewById<View>(R.id.module_notification_sync_switch).isEnabled)
        // The warning card opens a dialog, and its positive button starts the settings screen.
        activity.findViewById<View>(A.id.module_warning_card_sub).performClick()
        (AppHost.shownDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        // This string is the value of Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).nextStartedActivity.action)
    }
}
