/*
 * Tests the preference screen that MainActivity opens when the "module" extra is "settings": dark
 * mode, the component service switch, the secure-settings block, the maintenance rows and
 * uninstall. Rows are found by title in the preference list of whichever MainActivity is resumed,
 * because switching dark mode recreates the activity. press confirms a dialog found by its text,
 * idling before and after a real sleep so that work running outside the main looper has time to
 * post its result. startKept keeps the activity controller so the uninstall test can pause and
 * resume the activity.
 */
package host.stjin.cometin.ui

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import host.stjin.cometin.AppHost
import host.stjin.cometin.ComponentService
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin.ServiceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsPrefFragmentTest {
    private lateinit var activity: MainActivity
    /**
     * Getters, so every access goes through AppHost.app as prepared for the current test.
     */
    private val app get() = AppHost.app
    private val modules get() = app.getSharedPreferences(app.getString(R.string.PREF_modules), Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        ServiceHost.prepare()
    }

    /**
     * Set only by startKept and used only in the uninstall test.
     */
    private lateinit var controller: org.robolectric.android.controller.ActivityController<MainActivity>

    private fun start() {
        activity = AppHost.startMain { putExtra("module", "settings") }
    }

    /** As AppHost.startMain, keeping the controller to pause and resume the activity. */
    private fun startKept() {
        // Builds the same launch intent with "module" set to "settings", but keeps the controller.
        // Any dialog shown at start is dismissed so it does not cover the rows.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("module", "settings")
        controller = org.robolectric.Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        AppHost.idle(5)
        AppHost.shownDialog()?.dismiss()
    }

    /** The resumed MainActivity: dark mode recreates it. */
    private fun current(): MainActivity = androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance()
        .getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED).filterIsInstance<MainActivity>().last { !it.isFinishing && !it.isDestroyed }

    /**
     * Finds the PreferenceFragmentCompat among the nav host's child fragments, and first throws if
     * it is not there.
     */
    private fun screen() = current().supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.first { it is PreferenceFragmentCompat } as PreferenceFragmentCompat

    /**
     * The row is matched by its title text, and the short idle lets the click handler and any
     * dialog settle.
     */
    private fun tap(title: Int) {
        AppHost.rowWith(screen().listView, app.getString(title)).performClick()
        AppHost.idle(3)
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun press(text: Int, button: Int) {
        AppHost.dialogWith(app.getString(text)).getButton(button).performClick()
        AppHost.idle(5)
        Thread.sleep(300)
        AppHost.idle(5)
    }

    @Test
    fun darkModeAndComponentService() {
        start()
        tap(R.string.ui_pref_dark_mode)
        // The first tap turns dark mode on and the second returns it to follow-system, so here the
        // row acts as a two-state toggle.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        tap(R.string.ui_pref_dark_mode)
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())

        // The switch may already be on. If so, it is turned off first, so the next tap is known to
        // start the service.
        val wasOn = PreferenceManager.getDefaultSharedPreferences(app).getBoolean("run_componentservice", false)
        if (wasOn) { tap(R.string.ui_pref_run_componentservice); ServiceHost.settle() }
        tap(R.string.ui_pref_run_componentservice)
        ServiceHost.settle()
        // ServiceHost.get is expected to return the running instance, and null once the service
        // has stopped.
        assertNotNull(ServiceHost.get(ComponentService::class.java))
        tap(R.string.ui_pref_run_componentservice)
        ServiceHost.settle()
        assertNull(ServiceHost.get(ComponentService::class.java))
    }

    @Test
    fun secureSettingsBlockShowsOnlyWithThePermission() {
        start()
        // The row stays hidden while the app lacks WRITE_SECURE_SETTINGS.
        assertFalse(screen().findPreference<androidx.preference.Preference>("use_secure_settings")!!.isVisible)
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS")
        // The longer idle lets the screen notice the newly granted permission and show the block.
        AppHost.idle(25)
        val settings = PreferenceManager.getDefaultSharedPreferences(app)
        tap(R.string.ui_pref_use_secure_settings)
        // Confirming the enable dialog is expected to fill the stored module list.
        press(R.string.secure_settings_enabled_desc, AlertDialog.BUTTON_POSITIVE)
        val chosen = settings.getStringSet("use_secure_settings_modules_list", emptySet())!!
        assertTrue(chosen.isNotEmpty())
        // The per-module choice lists them, checked.
        tap(R.string.ui_pref_secure_settings_per_module)
        val perModule = AppHost.dialogWith(app.getString(R.string.select_modules_that_should_use_secure_settings))
        // The per-module dialog must list exactly the modules that were chosen.
        assertEquals(chosen.size, perModule.listView.adapter.count)
        perModule.dismiss()
        tap(R.string.ui_pref_restore_secure_settings)
        assertEquals(app.getString(R.string.restore_success), toast())
        // Off: the list empties and the modules using it are disabled.
        modules.edit().putBoolean(chosen.first(), true).commit()
        tap(R.string.ui_pref_use_secure_settings)
        Thread.sleep(500); AppHost.idle(5)
        // none { it in chosen } checks that no previously chosen module is left in the list.
        assertTrue(settings.getStringSet("use_secure_settings_modules_list", emptySet())!!.none { it in chosen })
        assertEquals(app.getString(R.string.restore_success), toast())
    }

    @Test
    fun maintenanceRows() {
        start()
        tap(R.string.ui_pref_clear_logs)
        assertEquals(app.getString(R.string.logs_cleared), toast())
        tap(R.string.ui_pref_reset_introduction)
        assertEquals(app.getString(R.string.introduction_reset), toast())
        // A file written into the cache dir is the marker that clear cache really deleted
        // something.
        java.io.File(app.cacheDir, "junk").writeText("x")
        tap(R.string.ui_pref_clear_cache)
        assertFalse(java.io.File(app.cacheDir, "junk").exists())

        modules.edit().putBoolean("cometin_caffeine", true).commit()
        tap(R.string.ui_pref_disable_all_modules)
        press(R.string.disable_all_modules_confirmation, AlertDialog.BUTTON_POSITIVE)
        // showedToast checks every toast shown, not just the latest, since another toast may
        // follow.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.all_modules_are_being_disabled)))
        assertFalse(modules.getBoolean("cometin_caffeine", false))
        tap(R.string.ui_pref_reset_all_modules)
        press(R.string.reset_all_modules_confirmation, AlertDialog.BUTTON_POSITIVE)
        assertTrue(ShadowToast.showedToast(app.getString(R.string.all_modules_are_being_reset)))
    }

    @Test
    fun uninstallOpensDeviceAdminsThenTheSystemUninstall() {
        startKept()
        tap(R.string.ui_pref_uninstall)
        assertEquals(app.getString(R.string.disable_administrators), toast())
        // The first step shows a toast and opens the device administrator settings.
        assertEquals("com.android.settings.DeviceAdminSettings", shadowOf(activity).nextStartedActivity.component!!.className)
        // Pausing and resuming stands for coming back from the admin screen, after which the
        // system uninstall is requested for the app's package.
        controller.pause().resume()
        AppHost.idle(3)
        val delete = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:" + app.packageName, delete.dataString)
    }
}
