/*
 * Drives the betterrotation module through its settings screen, notification actions, quick
 * settings tile and boot, and checks what it does to the device: the screenOrientation of the
 * overlay window it adds, the system auto-rotate setting, the foreground notification of
 * RotationControlService and the module status. ModuleDevice opens the screen and runs the
 * services the app starts and stops, so settle() follows every action that can start or stop one.
 * grant() sets the overlay, write-settings and usage-access grants, and stored choices are read
 * straight from the module's SharedPreferences. The tests pair stored orientation 6 with reversed
 * landscape and 5 with landscape.
 */
package host.stjin.cometin_betterrotation

import android.app.AppOpsManager
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.provider.Settings
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import host.stjin.cometin.AppHost
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin_betterrotation.service.AppCheckServices
import host.stjin.cometin_betterrotation.service.QuickSettingsTileService
import host.stjin.cometin_betterrotation.service.RotationControlService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.ShadowUsageStatsManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager

@RunWith(RobolectricTestRunner::class)
class BetterRotationTest {
    /**
     * A getter, so each use reads ModuleDevice's current application instead of one captured when
     * the test object was made.
     */
    private val app get() = ModuleDevice.app
    /**
     * One key serves as the "module" intent extra, the ModuleManager status key and the
     * SharedPreferences file name in prefs().
     */
    private val module = "cometin_betterrotation"

    @Before
    fun setUp() {
        AppHost.prepare()
        // ModuleDevice is a singleton object, so its record of running services is cleared here to
        // keep services from an earlier test out of this one.
        ModuleDevice.reset()
    }

    @After
    fun tearDown() = ModuleDevice.stopAll()

    /** The grants a user gives on the settings screens the module opens. */
    private fun grant(overlay: Boolean = true, writeSettings: Boolean = true, usage: Boolean = false) {
        ShadowSettings.setCanDrawOverlays(overlay)
        ModuleDevice.setAppOp(AppOpsManager.OPSTR_WRITE_SETTINGS, if (writeSettings) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
        ModuleDevice.setAppOp(AppOpsManager.OPSTR_GET_USAGE_STATS, if (usage) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
    }

    /** The orientation the module's overlay window asks for, or null without an overlay. */
    private fun overlayOrientation(): Int? {
        // Looks through every view added to the window manager and takes the first whose type is
        // an application overlay; its screenOrientation is the orientation being forced. The
        // result is null when no such view exists.
        val wm = shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl
        return wm.views.map { it.layoutParams as WindowManager.LayoutParams }
            .firstOrNull { it.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }?.screenOrientation
    }

    /**
     * -1 is returned when the setting has never been written, so it can be told apart from 0 (off)
     * and 1 (on).
     */
    private fun autoRotate() = Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, -1)

    /**
     * Null while RotationControlService is not running; otherwise the last notification it passed
     * to startForeground.
     */
    private fun foreground(): Notification? = ModuleDevice.service(RotationControlService::class.java)?.let { shadowOf(it).lastForegroundNotification }

    private fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    private fun click(activity: ModuleActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        ModuleDevice.settle()
    }

    private fun prefs() = app.getSharedPreferences(module, Context.MODE_PRIVATE)

    private fun addLauncherApp(pkg: String, label: String) {
        val component = ComponentName(pkg, "$pkg.Main")
        val spm = shadowOf(app.packageManager)
        // Registers an activity with this label and a MAIN/LAUNCHER filter, so the package shows
        // up among the launcher apps the per-app dialog lists.
        spm.addOrUpdateActivity(spm.addActivityIfNotPresent(component).apply { nonLocalizedLabel = label })
        spm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** The device's usage stats with [pkg] as the app used last. */
    private fun useApp(pkg: String) {
        val stats = UsageStats()
        // UsageStats has no public setters, so the package and a last-used time of now are written
        // into its fields by reflection, making the package the one used last.
        UsageStats::class.java.getDeclaredField("mPackageName").apply { isAccessible = true }.set(stats, pkg)
        UsageStats::class.java.getDeclaredField("mLastTimeUsed").apply { isAccessible = true }.set(stats, System.currentTimeMillis())
        (shadowOf(app.getSystemService(UsageStatsManager::class.java)) as ShadowUsageStatsManager).addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats)
    }

    /**
     * Fails with ClassCastException if the dialog on screen is not an AlertDialog.
     */
    private fun listDialog(): ListView = (AppHost.shownDialog() as AlertDialog).listView

    private fun clickRow(list: ListView, label: String) {
        val adapter = list.adapter
        // A row matches when its item's text starts with the label, so "Landscape" would also
        // match a row whose text only begins with that word; first() throws when no row matches.
        val position = (0 until adapter.count).first { adapter.getItem(it).toString().startsWith(label) }
        // A row view is made from the adapter and passed to performItemClick, which calls the
        // list's item click listener the way a tap would.
        list.performItemClick(adapter.getView(position, null, list), position, position.toLong())
        ModuleDevice.settle()
    }

    @Test
    fun screenSwitchesModuleOnAndServiceForcesChosenOrientation() {
        grant()
        val activity = ModuleDevice.open(module).get()
        // Before the module is on there is no overlay.
        assertNull(overlayOrientation())

        ModuleDevice.toggleStatus(activity)
        assertTrue(ModuleManager.getModuleStatus(app, module))
        // Default orientation 2: portrait, held by the overlay with auto-rotate on.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, overlayOrientation())
        assertEquals(1, autoRotate())
        assertEquals("Orientation forced", title(foreground()))
        assertTrue(activity.findViewById<Chip>(R.id.module_forceorientation_chip_portrait).isChecked)

        // Tapping a chip stores 6 and changes the overlay at once, with no restart of the module.
        click(activity, R.id.module_forceorientation_chip_landscapereversed)
        assertEquals(6, prefs().getInt("orientation", 0))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, overlayOrientation())
        assertTrue(activity.findViewById<Chip>(R.id.module_forceorientation_chip_landscapereversed).isChecked)

        // Full rotation takes over from the forced orientation: the overlay asks for full sensor,
        // the notification title changes and the chosen chip is unchecked.
        click(activity, R.id.module_fullorientationEnableCard)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, overlayOrientation())
        assertEquals("Full rotation active", title(foreground()))
        assertFalse(activity.findViewById<Chip>(R.id.module_forceorientation_chip_landscapereversed).isChecked)
    }

    @Test
    fun perAppOrientationIsChosenOnScreenAndFollowsTheForegroundApp() {
        grant(usage = true)
        addLauncherApp("com.example.game", "Game")
        val activity = ModuleDevice.open(module).get()
        ModuleDevice.toggleStatus(activity)
        // No app has its own orientation yet, so the app check stops itself.
        assertNull(ModuleDevice.service(AppCheckServices::class.java))

        click(activity, R.id.module_card_betterrotation_app_preferences_button)
        clickRow(listDialog(), "Game")
        clickRow(listDialog(), "Landscape")
        // The per-app choice is stored under "ORIENTATION_" plus the package name, here 5 for
        // Landscape, and storing it is what brings AppCheckServices up.
        assertEquals(5, prefs().getInt("ORIENTATION_com.example.game", 0))
        val checker = ModuleDevice.service(AppCheckServices::class.java)!!

        useApp("com.example.game")
        // The sleeps let real time pass after the usage record changes; idling the looper alone
        // does not move the wall clock.
        Thread.sleep(1500)
        ModuleDevice.settle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, overlayOrientation())

        // Back in an app without its own orientation: the global one (portrait) again.
        useApp("com.example.other")
        Thread.sleep(3000)
        ModuleDevice.settle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, overlayOrientation())
        // Checked by identity: the same AppCheckServices instance handled both apps, so it was not
        // restarted between them.
        assertTrue(checker === ModuleDevice.service(AppCheckServices::class.java))
    }

    private fun action(n: Notification?, label: String) {
        n!!.actions.first { it.title.toString() == label }.actionIntent.send()
        ModuleDevice.settle()
    }

    @Test
    fun notificationActionsSwitchModeAndStopRestoresTheSystemRotation() {
        grant()
        val activity = ModuleDevice.open(module).get()
        ModuleDevice.toggleStatus(activity)
        click(activity, R.id.module_change_native_orientationEnableCard)
        assertTrue(prefs().getBoolean("change_native_orientation", false))

        action(foreground(), "Full rotation")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, overlayOrientation())
        // AppCheckServices.originalOrientation is read as a static value; Full rotation leaves it
        // at 1.
        assertEquals(1, AppCheckServices.originalOrientation)

        // "Lock current" takes the display's rotation: turned a quarter, that is landscape.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        action(foreground(), "Lock current")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, overlayOrientation())
        // Lock current stores 5, the same number stored for a Landscape per-app choice.
        assertEquals(5, AppCheckServices.originalOrientation)

        // Stop ends RotationControlService, removes the overlay, writes 0 to auto-rotate and
        // switches the module off.
        action(foreground(), "Stop")
        assertNull(ModuleDevice.service(RotationControlService::class.java))
        assertNull(overlayOrientation())
        assertEquals(0, autoRotate())
        assertFalse(ModuleManager.getModuleStatus(app, module))
    }

    @Test
    fun tileSwitchesModuleAndItsIcon() {
        grant()
        val tile = org.robolectric.Robolectric.buildService(QuickSettingsTileService::class.java).create().get()
        // onTileAdded gives the tile its first state.
        tile.onTileAdded()
        assertEquals(android.service.quicksettings.Tile.STATE_INACTIVE, tile.qsTile.state)

        tile.onClick()
        ModuleDevice.settle()
        assertEquals(android.service.quicksettings.Tile.STATE_ACTIVE, tile.qsTile.state)
        // The active tile shows the rotation icon and the inactive tile shows the portrait icon,
        // as the second click checks.
        assertEquals(host.stjin.cometin.R.drawable.ic_screen_rotation_24px, tile.qsTile.icon.resId)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, overlayOrientation())

        tile.onClick()
        ModuleDevice.settle()
        assertEquals(android.service.quicksettings.Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals(host.stjin.cometin.R.drawable.ic_stay_current_portrait_24px, tile.qsTile.icon.resId)
        assertFalse(ModuleManager.getModuleStatus(app, module))
        assertNull(overlayOrientation())
    }

    @Test
    fun bootStartsTheModuleMarkedForBoot() {
        grant()
        host.stjin.cometin._BOOT.BootHelper(app).setShouldBoot(module, true)
        // BOOT_COMPLETED is handed straight to a new Powermanager's onReceive instead of being
        // broadcast.
        host.stjin.cometin.Powermanager().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // settle() returns as soon as one round finds nothing to do, so ten rounds with real-time
        // waits between them pick up starts that are requested later.
        repeat(10) { Thread.sleep(100); ModuleDevice.settle() }
        assertTrue(ModuleManager.getModuleStatus(app, module))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, overlayOrientation())
    }

    /**
     * Titles of all posted notifications, null where a notification has none.
     */
    private fun posted(): List<String?> =
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.map { title(it) }

    @Test
    fun missingGrantsAreAskedForOneByOneAndOpenTheirSettings() {
        grant(overlay = false, writeSettings = false)
        val activity = ModuleDevice.open(module).get()
        // Without overlay and write settings, switching on starts nothing.
        ModuleDevice.toggleStatus(activity)
        // Nothing runs without the overlay; only the first missing grant is notified.
        assertNull(ModuleDevice.service(RotationControlService::class.java))
        // Only the overlay notification is posted, titled with the module's string resource.
        assertEquals(listOf(app.getString(R.string.notification_draw_permissions_required)), posted())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.module_warning_card_include).visibility)

        click(activity, host.stjin.cometin.R.id.module_warning_card_sub)
        val dialog = AppHost.shownDialog() as AlertDialog
        // The dialog counts both missing grants, and its positive button opens both settings
        // screens.
        assertTrue(AppHost.texts(dialog.window!!.decorView).contains("Permissions required (2)"))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle(1)
        // generateSequence stops at the first null, so every activity started so far is taken out
        // and compared as a set of actions.
        val opened = generateSequence { shadowOf(app).nextStartedActivity }.map { it.action }.toSet()
        assertEquals(setOf(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Settings.ACTION_MANAGE_WRITE_SETTINGS), opened)

        // The overlay is granted but write settings still withheld; the boot receiver start now
        // posts the write-settings notification and RotationControlService still does not run.
        grant(writeSettings = false)
        host.stjin.cometin._BOOT.BootHelper(app).startBootReceiver(module)
        ModuleDevice.settle()
        assertTrue(posted().contains("Permission to modify system settings required"))
        assertNull(ModuleDevice.service(RotationControlService::class.java))

        // With both grants the screen works, and per-app orientation still asks for usage access.
        grant()
        // Every child fragment is resumed by hand so the warning card reads the new grants; the
        // activity itself is not paused or resumed.
        activity.supportFragmentManager.fragments.forEach { it.childFragmentManager.fragments.forEach { f -> f.onResume() } }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.module_warning_card_include).visibility)
        click(activity, R.id.module_card_betterrotation_app_preferences_button)
        (AppHost.shownDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle(1)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }
}
