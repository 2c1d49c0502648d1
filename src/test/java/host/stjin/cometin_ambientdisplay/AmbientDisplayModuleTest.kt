/*
 * Tests the ambient display module's screen inside the host app and the ways it is switched on and
 * off: the toolbar status, the boot broadcast, the quick settings tile and the boot receiver.
 * `Device` supplies the app, its grants, screen state and installed apps, and `runServices` starts
 * the services and receivers that were requested and returns their intents. The checks read
 * `ModuleManager`'s module status, `ModulePrefs` and the activities, services and notifications
 * that were started or posted. Missing grants are shown to keep features locked and to post
 * notices or open only the matching settings screens.
 */
package host.stjin.cometin_ambientdisplay

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import host.stjin.cometin.AppHost
import host.stjin.cometin.Powermanager
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin_ambientdisplay._BOOT.ReceiverActivity
import host.stjin.cometin_ambientdisplay.ambientdisplay.AmbientDisplayActivity
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs
import host.stjin.cometin_ambientdisplay.service.AlwaysOnForegroundService
import host.stjin.cometin_ambientdisplay.service.QuickSettingsTileService
import host.stjin.cometin_ambientdisplay.ui.designer.AmbientDisplayDesignerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The module screen, switching the module on and off (toolbar, boot, tile) and its notifications. */
@RunWith(RobolectricTestRunner::class)
class AmbientDisplayModuleTest {
    private lateinit var device: Device
    /**
     * The module id passed as the module extra and used as the key for module status and boot
     * settings.
     */
    private val id = "cometin_ambientdisplay"

    @Before
    fun setUp() {
        AppHost.prepare()
        device = Device()
    }

    private fun openModule(): ModuleActivity {
        val intent = Intent(device.app, ModuleActivity::class.java).putExtra("module", id)
        val activity = Robolectric.buildActivity(ModuleActivity::class.java, intent).setup().get()
        AppHost.idle()
        return activity
    }

    /**
     * Fails if the shown dialog is not an `AlertDialog`; otherwise returns its text and confirms
     * it.
     */
    private fun confirm(): List<String> {
        val dialog = AppHost.shownDialog() as AlertDialog
        val texts = AppHost.texts(dialog.window!!.decorView)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        return texts
    }

    /** A tap on a switch, as the user's finger gives it (the code only acts on pressed switches). */
    private fun press(switch: CompoundButton) {
        switch.isPressed = true
        switch.performClick()
        AppHost.idle()
    }

    @Test
    fun screenSwitchesModuleOnAndAlwaysOnShowsTheDisplayWhenTheScreenGoesOff() {
        device.grant()
        val activity = openModule()
        // Tapping the toolbar status switches the module on; starting it goes first through
        // `ReceiverActivity` with the enable action.
        activity.findViewById<Toolbar>(host.stjin.cometin.R.id.fragment_module_toolbar_status).performClick()
        val started = device.runServices().map { it.component!!.className to it.action }
        assertEquals(ReceiverActivity::class.java.name to "enable", started.first())
        assertTrue(ModuleManager.getModuleStatus(device.app, id))

        // Turning on always-on asks for confirmation, then saves the preference and requests the
        // foreground service, which `runServices` starts.
        activity.findViewById<View>(R.id.card_module_always_on_display_enable_card).performClick()
        AppHost.idle()
        assertTrue(confirm().contains("Turn on the always-on display?"))
        assertTrue(ModulePrefs(device.app).AODEnabled)
        device.runServices()
        assertTrue(device.services.containsKey(AlwaysOnForegroundService::class.java.name))

        // With the screen off, the screen-off broadcast makes the service open the display with
        // its keep-screen-on extra set.
        device.screen(false)
        device.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        AppHost.idle()
        val display = shadowOf(device.app).nextStartedActivity
        assertEquals(AmbientDisplayActivity::class.java.name, display.component!!.className)
        assertTrue(display.getBooleanExtra("KeepScreenOn", false))

        activity.findViewById<View>(R.id.module_fab).performClick()
        assertEquals(AmbientDisplayDesignerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun missingGrantsKeepFeaturesLockedAndOpenOnlyTheirSettingsScreens() {
        // Without notification access and write-settings permission, the warning card is shown and
        // the wave-to-wake switch is disabled.
        device.grant(notificationAccess = false, writeSettings = false)
        val activity = openModule()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.module_warning_card_include).visibility)
        assertFalse(activity.findViewById<View>(R.id.card_module_wave_to_wake_enable_switch).isEnabled)

        activity.findViewById<View>(R.id.module_warning_card_sub).performClick()
        AppHost.idle()
        assertTrue(confirm().contains("Permissions required (2)"))
        // Reads three times so that a third started activity would show up; `listOfNotNull` drops
        // the null once the queue is empty.
        val opened = listOfNotNull(shadowOf(activity).nextStartedActivity, shadowOf(activity).nextStartedActivity, shadowOf(activity).nextStartedActivity)
        assertEquals(setOf(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, Settings.ACTION_MANAGE_WRITE_SETTINGS), opened.map { it.action }.toSet())
        assertEquals(2, opened.size)
    }

    @Test
    fun waveToWakeReplacesAlwaysOnAndAllOffOffersToDisableTheModule() {
        device.grant()
        ModuleManager.setModuleStatus(device.app, id, true)
        ModulePrefs(device.app).AODEnabled = true
        val activity = openModule()

        // The two modes exclude each other: turning on wave-to-wake turns always-on off in both
        // the preferences and the switches.
        press(activity.findViewById(R.id.card_module_wave_to_wake_enable_switch))
        assertFalse(ModulePrefs(device.app).AODEnabled)
        assertTrue(ModulePrefs(device.app).waveToWake)
        assertTrue(activity.findViewById<CompoundButton>(R.id.card_module_wave_to_wake_enable_switch).isChecked)
        assertFalse(activity.findViewById<CompoundButton>(R.id.card_module_always_on_display_enable_switch).isChecked)

        // With both modes now off, a dialog offers to disable the module, and confirming it
        // switches the module off once the services have run.
        press(activity.findViewById(R.id.card_module_wave_to_wake_enable_switch))
        assertFalse(ModulePrefs(device.app).waveToWake)
        assertTrue(confirm().contains("Disable"))
        device.runServices()
        assertFalse(ModuleManager.getModuleStatus(device.app, id))
    }

    @Test
    fun excludedAppsAreSavedAsTheyAreTicked() {
        device.grant()
        device.installApp("com.example.chat", "Chat")
        ModuleManager.setModuleStatus(device.app, id, true)
        val activity = openModule()
        activity.findViewById<View>(R.id.module_ambient_display_blacklist_button).performClick()
        AppHost.idle()
        val list = (AppHost.shownDialog() as AlertDialog).listView
        // The row is found by the label the adapter shows, not by its position, since the list may
        // also hold other installed apps.
        val chat = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Chat" }
        list.performItemClick(list.getChildAt(chat), chat, 0)
        assertEquals(setOf("com.example.chat"), ModulePrefs(device.app).blacklistedApps)
        // A second tick on the same row removes the package, leaving an empty set.
        list.performItemClick(list.getChildAt(chat), chat, 0)
        assertEquals(emptySet<String>(), ModulePrefs(device.app).blacklistedApps)
    }

    @Test
    fun bootStartsTheModuleAndTheTileSwitchesItOff() {
        device.grant()
        // Marks the module to start on boot, then hands the boot broadcast to the host's receiver.
        BootHelper(device.app).setShouldBoot(id, true)
        Powermanager().onReceive(device.app, Intent(Intent.ACTION_BOOT_COMPLETED))
        AppHost.idle()
        val started = device.runServices().map { it.component!!.className to it.action }
        assertTrue(started.toString(), started.contains(ReceiverActivity::class.java.name to "enable"))
        assertTrue(ModuleManager.getModuleStatus(device.app, id))

        // The tile reads the module status when it starts listening, and each click flips both the
        // status and the tile state.
        val tile = Robolectric.buildService(QuickSettingsTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertFalse(ModuleManager.getModuleStatus(device.app, id))
        tile.onClick()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
    }

    @Test
    fun enablingWithoutGrantsPostsNoticesThatOpenTheSettingsAndTheServiceNoticeOpensTheScreen() {
        val nm = device.app.getSystemService(NotificationManager::class.java)
        device.grant(notificationAccess = false)
        BootHelper(device.app).startBootReceiver(id)
        device.runServices()
        // The notification id is read from an integer resource, so the resource value, not the
        // resource id, is passed to the lookup.
        val access = shadowOf(nm).getNotification(host.stjin.cometin.R.integer.ID_notification_notification_access_permissions_required_ambient_display.let { device.app.resources.getInteger(it) })
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(access.contentIntent).savedIntent.action)
        // Without notification access the foreground service is not started.
        assertNull(device.service(AlwaysOnForegroundService::class.java))

        device.grant(overlay = false)
        // The module is marked off before starting it again, this time with only the overlay grant
        // missing.
        ModuleManager.setModuleStatus(device.app, id, false)
        BootHelper(device.app).startBootReceiver(id)
        device.runServices()
        val draw = shadowOf(nm).getNotification(device.app.resources.getInteger(host.stjin.cometin.R.integer.ID_notification_draw_permissions_required_ambient_display))
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(draw.contentIntent).savedIntent.action)

        device.grant()
        // With every grant given and wave-to-wake on, starting the module runs the foreground
        // service, whose notification opens this module's screen.
        ModulePrefs(device.app).waveToWake = true
        BootHelper(device.app).startBootReceiver(id)
        device.runServices()
        val foreground = shadowOf(device.service(AlwaysOnForegroundService::class.java)).lastForegroundNotification
        val open = shadowOf(foreground.contentIntent).savedIntent
        assertEquals(ModuleActivity::class.java.name, open.component!!.className)
        assertEquals(id, open.getStringExtra("module"))
    }
}
