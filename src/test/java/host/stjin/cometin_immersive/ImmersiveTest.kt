/*
 * Tests the immersive module, which hides system bars by writing the global policy_control
 * setting. In these tests that is "immersive.status=*" for mode 1, "immersive.full=*" for mode 3
 * and "immersive.full=" once the module stops. ImmersiveService applies the chosen global mode,
 * and AppCheckServices reads usage stats to apply per-app modes when the foreground app changes.
 * The tests go through the module screen, its dialogs, the quick settings tile, the foreground
 * notification's stop action and boot, checking the policy string, the stored modes and which
 * services run.
 */
package host.stjin.cometin_immersive

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Process
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentActivity
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.chip.Chip
import host.stjin.cometin.AppHost
import host.stjin.cometin.R
import host.stjin.cometin.MainActivity
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.settings.SettingsManager
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin_immersive.prefs.ModulePrefs
import host.stjin.cometin_immersive.service.AppCheckServices
import host.stjin.cometin_immersive.service.ImmersiveService
import host.stjin.cometin_immersive.service.QuickSettingsTileService
import host.stjin.cometin_immersive.ui.ImmersiveFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

@RunWith(RobolectricTestRunner::class)
class ImmersiveTest {
    /**
     * A getter, so each use reads Robolectric's current application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Reads what the module last wrote; null until something writes it.
     */
    private fun policy() = Settings.Global.getString(app.contentResolver, "policy_control")
    /**
     * The module's on/off status as ModuleManager stores it.
     */
    private fun enabled() = ModuleManager.getModuleStatus(app, "cometin_immersive")

    @Before
    fun setUp() {
        AppHost.prepare()
        // Clears services left from earlier tests, here and again in tearDown.
        ServiceHost.reset()
        // previousApp is static on the service class and outlives a test, so it is reset to the
        // same value before each one.
        AppCheckServices.previousApp = ""
    }

    @After
    fun tearDown() = ServiceHost.reset()

    /** What the user does in Settings (adb grant, secure settings switched on for this module). */
    private fun secureSettingsOn() {
        // Grants the permission and switches secure settings on, both globally and for this
        // module. With all three in place, the screen hides its warning card.
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS")
        SettingsManager(app).putSettingsBool("use_secure_settings", true)
        SettingsManager(app).putStringSet("use_secure_settings_modules_list", mutableSetOf("cometin_immersive"))
    }

    /**
     * Usage access is the GET_USAGE_STATS app-op for this app's uid and package: MODE_ALLOWED
     * grants it and MODE_IGNORED withholds it.
     */
    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)

    private fun launcherApp(pkg: String, label: String) {
        // Labels are set on both the activity and its application, so the app list can show "Game"
        // whichever one it reads.
        val info = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        }
        val pm = shadowOf(app.packageManager)
        pm.addOrUpdateActivity(info)
        // The MAIN/LAUNCHER filter makes the app one of those the per-app dialog offers.
        pm.addIntentFilterForActivity(ComponentName(pkg, info.name), IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Opened the way the module manager opens a module. */
    private fun openScreen(): Pair<ModuleActivity, View> {
        val intent = Intent(app, ModuleActivity::class.java).putExtra("module", "cometin_immersive")
        val activity = Robolectric.buildActivity(ModuleActivity::class.java, intent).setup().get()
        // Lets services started while the screen comes up run before the test inspects it.
        ServiceHost.settle()
        // The fragment's root view is returned because the module's own views are looked up there,
        // while the toolbar is looked up on the activity.
        return activity to fragment(activity).requireView()
    }

    private fun fragment(activity: FragmentActivity): ImmersiveFragment {
        // The module screen is a NavHostFragment whose primary navigation fragment is the one on
        // display. The cast fails if that is not the immersive fragment.
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_module_activity) as NavHostFragment
        return host.childFragmentManager.primaryNavigationFragment as ImmersiveFragment
    }

    /**
     * Whatever dialog AppHost reports as shown, cast so its buttons and list can be used.
     */
    private fun dialog() = AppHost.shownDialog() as AlertDialog
    private fun press(which: Int) {
        dialog().getButton(which).performClick()
        ServiceHost.settle()
    }
    private fun pickItem(dialog: AlertDialog, label: String) {
        val list = dialog.listView
        // startsWith lets a label match even with a suffix added, such as the "(current)" mark on
        // the stored mode.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString().startsWith(label) }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        ServiceHost.settle()
    }

    /**
     * Null when the service is not running.
     */
    private fun foreground(): Notification? = ServiceHost.get(ImmersiveService::class.java)
        ?.let { shadowOf(it).lastForegroundNotification }

    @Test
    fun enableFromToolbarChooseModeAndStopFromNotification() {
        secureSettingsOn()
        val (activity, root) = openScreen()
        // With secure settings on, the warning card is hidden.
        assertEquals(View.GONE, root.findViewById<View>(R.id.module_warning_card_include).visibility)
        activity.findViewById<Toolbar>(R.id.fragment_module_toolbar_status).performClick()
        ServiceHost.settle()
        // The toolbar click turns the module on.
        assertTrue(enabled())

        root.findViewById<View>(R.id.module_immersive_chip_hide_both).performClick()
        ServiceHost.settle()
        // Hide both is stored as mode 3 and written as immersive.full=*.
        assertEquals("immersive.full=*", policy())
        assertEquals(3, ModulePrefs(app).immersiveMode)
        assertTrue(root.findViewById<Chip>(R.id.module_immersive_chip_hide_both).isChecked)
        root.findViewById<View>(R.id.module_immersive_chip_hide_statusbar).performClick()
        ServiceHost.settle()
        // Switching to the status bar chip rewrites the policy to immersive.status=*.
        assertEquals("immersive.status=*", policy())

        val notification = foreground()!!
        assertEquals("Immersive is active", notification.extras.getString(Notification.EXTRA_TITLE))
        val stop = notification.actions.single { it.title == "Stop" }
        // The Stop action's saved intent is sent with startService.
        app.startService(shadowOf(stop.actionIntent).savedIntent)
        ServiceHost.settle()
        // Stopping clears the policy to immersive.full= and ends the service.
        assertEquals("immersive.full=", policy())
        assertNull(ServiceHost.get(ImmersiveService::class.java))
    }

    @Test
    fun withoutSecureSettingsTheWarningLeadsToSettings() {
        val (activity, root) = openScreen()
        // Without secure settings, both the warning card and the secure settings announcement are
        // shown.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.module_warning_card_include).visibility)
        assertTrue(AppHost.texts(root).contains("Secure settings available"))
        activity.findViewById<View>(R.id.module_warning_card_sub).performClick()
        // The first dialog lists the one missing permission. Its positive button opens a second
        // dialog about secure settings.
        assertEquals("Permissions required (1)", AppHost.texts(dialog().window!!.decorView).first())
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(AppHost.texts(dialog().window!!.decorView).contains("Secure settings required"))
        press(AlertDialog.BUTTON_POSITIVE)
        // Confirming that dialog finishes the screen with RESULT_OK and the general settings
        // destination in module_to_browse_to.
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(R.id.nav_general_settings, shadowOf(activity).resultIntent.getIntExtra("module_to_browse_to", 0))
    }

    @Test
    fun perAppModesNeedUsageAccessAndAreChosenFromLauncherApps() {
        secureSettingsOn()
        launcherApp("com.example.game", "Game")
        val (activity, root) = openScreen()
        activity.findViewById<Toolbar>(R.id.fragment_module_toolbar_status).performClick()
        ServiceHost.settle()
        val button = root.findViewById<View>(R.id.module_card_immersive_app_preferences_button)

        // Without usage access, the per-app button leads to a dialog whose positive button starts
        // the usage access settings for a result.
        usageAccess(AppOpsManager.MODE_IGNORED)
        button.performClick()
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)

        usageAccess(AppOpsManager.MODE_ALLOWED)
        button.performClick()
        // With access, the first dialog lists launcher apps and the second lists modes. Hide
        // status bar is stored as mode 1 and starts AppCheckServices.
        pickItem(dialog(), "Game")
        pickItem(dialog(), "Hide status bar")
        assertEquals(1, ModulePrefs(app).getImmersiveModeForPackage("com.example.game", null))
        assertNotNull(ServiceHost.get(AppCheckServices::class.java))

        button.performClick()
        pickItem(dialog(), "Game")
        // Reopening the same app's modes marks the stored one as current.
        assertTrue(dialog().listView.adapter.getItem(1).toString().contains("(current)"))
        // The neutral button clears the app's mode, which is stored as -1.
        press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(-1, ModulePrefs(app).getImmersiveModeForPackage("com.example.game", null))
    }

    private fun usedNow(pkg: String) {
        // Adds a daily usage record for pkg whose last-used time is the current millisecond.
        val now = System.currentTimeMillis()
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(now - 60_000).setLastTimeStamp(now).setLastTimeUsed(now).build()
        )
    }

    private fun waitFor(what: () -> Boolean) {
        // Polls for up to 8 seconds of real time, settling services one step per round. The final
        // assertTrue turns a timeout into a failure.
        val end = System.currentTimeMillis() + 8_000
        while (!what() && System.currentTimeMillis() < end) ServiceHost.settle(1)
        assertTrue(what())
    }

    @Test
    fun appCheckSwitchesModeWhenTheForegroundAppChanges() {
        secureSettingsOn()
        usageAccess(AppOpsManager.MODE_ALLOWED)
        ModuleManager.setModuleStatus(app, "cometin_immersive", true)
        // The global mode is 1 and the game's own mode is 3.
        ModulePrefs(app).immersiveMode = 1
        ModulePrefs(app).setImmersiveModeForPackage("com.example.game", 3)
        usedNow("com.example.game")
        app.startService(Intent(app, AppCheckServices::class.java))
        // With the game used last, its mode 3 is written as immersive.full=*.
        waitFor { policy() == "immersive.full=*" }
        // ImmersiveService is running with its foreground notification.
        assertNotNull(foreground())
        // The game's mode is applied, and the global mode stays the user's.
        assertEquals(1, ModulePrefs(app).immersiveMode)

        // Waiting 5 ms gives the launcher a later last-used time than the game, even at
        // millisecond resolution.
        Thread.sleep(5)
        usedNow("com.example.launcher")
        // The launcher has no mode of its own, so the global mode 1 applies: immersive.status=*.
        waitFor { policy() == "immersive.status=*" }
    }

    @Test
    fun appCheckStopsItselfWithoutPerAppModes() {
        ModuleManager.setModuleStatus(app, "cometin_immersive", true)
        app.startService(Intent(app, AppCheckServices::class.java))
        ServiceHost.settle()
        // With no per-app modes stored, the service stops itself.
        assertNull(ServiceHost.get(AppCheckServices::class.java))
    }

    @Test
    fun tileTogglesTheModule() {
        secureSettingsOn()
        val tile = Robolectric.setupService(QuickSettingsTileService::class.java)
        tile.onClick()
        ServiceHost.settle()
        assertTrue(enabled())
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        // Turning the module on through the tile starts ImmersiveService.
        assertNotNull(ServiceHost.get(ImmersiveService::class.java))
        // Without usage access there is nothing to watch
        assertNull(ServiceHost.get(AppCheckServices::class.java))

        tile.onClick()
        ServiceHost.settle()
        assertFalse(enabled())
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // Turning it off clears the policy and stops the service.
        assertEquals("immersive.full=", policy())
        assertNull(ServiceHost.get(ImmersiveService::class.java))
    }

    @Test
    fun bootWithoutSecureSettingsPostsTheNotification() {
        BootHelper(app).setShouldBoot("cometin_immersive", true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // waitFor polls until the module reports enabled after the broadcast.
        waitFor { enabled() }
        ServiceHost.settle()
        // Without secure settings, boot posts a notification under the module's fixed id instead
        // of starting ImmersiveService.
        val posted = shadowOf(notifications).getNotification(app.resources.getInteger(R.integer.ID_notification_secure_settings_permissions_required_immersive))
        assertEquals("Secure settings required", posted.extras.getString(Notification.EXTRA_TITLE))
        val opens = shadowOf(posted.contentIntent).savedIntent
        // Tapping the notification opens MainActivity with "settings" as the module.
        assertEquals(MainActivity::class.java.name, opens.component!!.className)
        assertEquals("settings", opens.getStringExtra("module"))
        assertNull(ServiceHost.get(ImmersiveService::class.java))
    }

    @Test
    fun enabledModuleWithoutItsServicesIsTurnedOffWhenTheScreenOpens() {
        secureSettingsOn()
        ModuleManager.setModuleStatus(app, "cometin_immersive", true)
        // A policy is left in place so the test can check that it gets cleared.
        Settings.Global.putString(app.contentResolver, "policy_control", "immersive.full=*")
        val (activity, _) = openScreen()
        // The module is marked enabled but none of its services run, so opening the screen
        // switches it off, clears the policy and offers to enable it again from a snackbar.
        assertFalse(enabled())
        assertEquals("immersive.full=", policy())
        val snackbar = fragment(activity).snackbar!!
        assertTrue(AppHost.texts(snackbar.view).contains("Enable"))
    }
}
