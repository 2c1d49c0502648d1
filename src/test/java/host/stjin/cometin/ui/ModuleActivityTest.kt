/*
 * Tests ModuleActivity, which picks one module's screen from the "module" extra. It covers the
 * navigation destination, the toolbar title, the status toggle, the menu actions and the fallback
 * panel shown when no module is given. ServiceHost.prepare resets state before each test, and
 * giveAccelerometer supplies a sensor for the shake module. After every status tap,
 * ServiceHost.settle and then AppHost.idle run before the stored status and the label are read.
 */
package host.stjin.cometin.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.Navigation
import host.stjin.cometin.AppHost
import host.stjin.cometin.R
import host.stjin.cometin.ServiceHost
import host.stjin.cometin.modules.ModuleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModuleActivityTest {
    @Before
    fun setUp() {
        ServiceHost.prepare()
        AppHost.giveAccelerometer()
    }

    /**
     * Builds and sets up the activity with the module id as the "module" extra, then idles so
     * navigation to that module's screen has finished before the caller inspects it.
     */
    private fun open(module: String) =
        Robolectric.buildActivity(ModuleActivity::class.java, Intent(AppHost.app, ModuleActivity::class.java).putExtra("module", module)).setup().get()
            .also { AppHost.idle() }

    @Test
    fun opensTheModuleAndItsStatusBarSwitchesItOnAndOff() {
        val activity = open("cometin_shakeactions")
        assertEquals(R.id.nav_module_shakeactions, Navigation.findNavController(activity, R.id.nav_host_fragment_module_activity).currentDestination!!.id)
        assertEquals("Shake actions", activity.findViewById<Toolbar>(R.id.fragment_module_toolbar).title)
        val status = activity.findViewById<Toolbar>(R.id.fragment_module_toolbar_status)
        // The first tap switches the module on, and both the stored status and the status title
        // must agree. The second tap must reverse both.
        status.performClick()
        ServiceHost.settle()
        AppHost.idle()
        assertTrue(ModuleManager.getModuleStatus(activity, "cometin_shakeactions"))
        assertEquals(activity.getString(R.string.enabled), activity.findViewById<TextView>(R.id.fragment_module_toolbar_status_title).text)
        status.performClick()
        ServiceHost.settle()
        AppHost.idle()
        assertFalse(ModuleManager.getModuleStatus(activity, "cometin_shakeactions"))
        assertEquals(activity.getString(R.string.disabled), activity.findViewById<TextView>(R.id.fragment_module_toolbar_status_title).text)
    }

    @Test
    fun menuShowsTheChangelogAndResetClearsTheModulesSettings() {
        val activity = open("cometin_shakeactions")
        val toolbar = activity.findViewById<Toolbar>(R.id.fragment_module_toolbar)
        // performIdentifierAction fires the menu item directly, without opening the overflow menu.
        toolbar.menu.performIdentifierAction(R.id.action_module_changelog, 0)
        AppHost.dialogWith(activity.getString(R.string.changelogs))
        // A module's own settings live in a preference file named after its id, and a key written
        // there must be gone after reset.
        val prefs = activity.getSharedPreferences("cometin_shakeactions", 0)
        prefs.edit().putBoolean("some_setting", true).commit()
        toolbar.menu.performIdentifierAction(R.id.action_module_reset, 0)
        AppHost.idle()
        assertFalse(prefs.contains("some_setting"))
    }

    @Test
    fun emptyModuleOffersAReportWhenNoScreenLoads() {
        // Launched without the "module" extra, so no screen is chosen and the empty-module panel
        // is expected.
        val activity = Robolectric.buildActivity(ModuleActivity::class.java).setup().get()
        // The longer idle gives the activity time to give up on loading a screen and show the
        // panel.
        AppHost.idle(35)
        val panel = activity.findViewById<View>(R.id.empty_module_LL)
        assertEquals(View.VISIBLE, panel.visibility)
        // The report button is expected to start a chooser that wraps an intent with a mailto
        // scheme.
        activity.findViewById<View>(R.id.empty_module_report_button).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("mailto", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data!!.scheme)
    }
}
