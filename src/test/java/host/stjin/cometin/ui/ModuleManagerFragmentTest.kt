/*
 * Tests the installed-modules manager: ordering under enabled and disabled headers, switching
 * modules on up to a limit, uninstalling, and opening a module for a result. open commits the
 * enabled ids before MainActivity starts and then navigates to the manager, so each test's state
 * is fixed at launch. The tall screen qualifier lets more rows be laid out at once, since rows and
 * row see only the children the RecyclerView has created.
 */
package host.stjin.cometin.ui

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import host.stjin.cometin.AppHost
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin.ServiceHost
import host.stjin.cometin.modules.ModuleManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class ModuleManagerFragmentTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() = ServiceHost.prepare()

    /**
     * The ids are committed before startMain so the manager reads them when it first displays.
     */
    private fun open(vararg enabled: String) {
        val prefs = AppHost.app.getSharedPreferences(AppHost.app.getString(R.string.PREF_modules), Context.MODE_PRIVATE)
        prefs.edit().apply { enabled.forEach { putBoolean(it, true) } }.commit()
        activity = AppHost.startMain()
        activity.findViewById<View>(R.id.nav_modules_manage).performClick()
        AppHost.idle()
    }

    private val list get() = activity.findViewById<RecyclerView>(R.id.frag_modulemanager_recyclerview)

    /**
     * Gives one list of texts per laid-out child, with header rows as entries of their own.
     */
    private fun rows(): List<List<String>> = (0 until list.childCount).map { AppHost.texts(list.getChildAt(it)) }

    private fun row(name: String): View = AppHost.rowWith(list, name)

    @Test
    fun installedModulesAreListedEnabledFirstUnderHeaders() {
        open("cometin_shakeactions")
        // With one enabled module, the order must be the enabled header, that module, then the
        // disabled header.
        val firsts = rows().map { it.first() }
        assertEquals(activity.getString(R.string.enabled_modules), firsts[0])
        assertEquals("Shake actions", firsts[1])
        assertEquals(activity.getString(R.string.disabled_modules), firsts[2])
    }

    @Test
    fun switchingOnStartsTheModuleAndTheSixthIsRefused() {
        // Four modules are enabled at launch, so switching on Caffeine makes five.
        open("cometin_ambientdisplay", "cometin_applock", "cometin_sync", "cometin_headsup")
        // The status part of the row toggles the module, unlike the card itself, which opens it.
        row("Caffeine").findViewById<View>(R.id.list_modulemanager_card_sub_status).performClick()
        ServiceHost.settle()
        AppHost.idle()
        assertTrue(ModuleManager.getModuleStatus(activity, "cometin_caffeine"))
        // The fifth is on; a sixth shows the limit dialog and its notification instead.
        row("Parallel").findViewById<View>(R.id.list_modulemanager_card_sub_status).performClick()
        AppHost.dialogWith(activity.getString(R.string.max_active_modules_reached))
        // The sixth module stays off. The notification is matched by the title stored in its
        // extras under "android.title".
        assertFalse(ModuleManager.getModuleStatus(activity, "cometin_parallel"))
        val nm = shadowOf(activity.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager)
        assertTrue(nm.allNotifications.any { it.extras.getString("android.title") == activity.getString(R.string.max_active_modules_reached) })
    }

    @Test
    fun uninstallShowsTheRemovalNotesAndHidesTheModuleAtOnce() {
        open()
        row("Caffeine").findViewById<View>(R.id.list_modulemanager_card_sub_uninstall).performClick()
        // The expected dialog text embeds ModuleManager.getRemovalNotes, so the dialog must show
        // that module's own removal notes.
        AppHost.dialogWith(activity.getString(R.string.module_remove_confirmation, "Caffeine", ModuleManager.getRemovalNotes(activity, "cometin_caffeine")))
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After confirming, the module must be gone both from storage and from the list, without
        // reopening the screen.
        AppHost.idle(30)
        assertFalse(ModuleManager(activity).getInstalledModules().contains("cometin_caffeine"))
        assertTrue(rows().none { it.contains("Caffeine") })
    }

    @Test
    fun tappingAModuleOpensItAndItsResultNavigates() {
        open()
        row("Caffeine").findViewById<View>(R.id.list_modulemanager_card).performClick()
        // The module screen is started for a result, with the module id in the "module" extra.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ModuleActivity::class.java.name, started.intent.component!!.className)
        assertEquals("cometin_caffeine", started.intent.getStringExtra("module"))
        // A result carrying a destination id under "module_to_browse_to" is expected to make
        // MainActivity navigate to that destination.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("module_to_browse_to", R.id.nav_general_store))
        AppHost.idle()
        assertEquals(R.id.nav_general_store, Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination!!.id)
    }
}
