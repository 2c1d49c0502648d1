/*
 * Tests the startup manager, the list of modules that can start at device boot. setUp marks
 * Caffeine as booting through BootHelper before MainActivity starts, then opens the startup
 * manager tab, so the list is built with that flag already set. The tall screen qualifier lets
 * more rows be laid out, as every check reads only the RecyclerView's current children.
 */
package host.stjin.cometin.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import host.stjin.cometin.AppHost
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin._BOOT.BootHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class StartupManagerFragmentTest {
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        AppHost.prepare()
        BootHelper(AppHost.app).setShouldBoot("cometin_caffeine", true)
        activity = AppHost.startMain()
        activity.findViewById<View>(R.id.nav_modules_startupmanager).performClick()
        AppHost.idle()
    }

    private val list get() = activity.findViewById<RecyclerView>(R.id.frag_startupmanager_recyclerview)

    /**
     * Takes the first text of each laid-out row, headers included, which is how order is compared.
     */
    private fun firstTexts() = (0 until list.childCount).map { AppHost.texts(list.getChildAt(it)).first() }

    @Test
    fun listsModulesWithStartupSupportBootingOnesFirst() {
        val texts = firstTexts()
        // The order must be the enabled header, the one booting module, then the disabled header.
        assertEquals(listOf(activity.getString(R.string.enabled_at_device_boot), "Caffeine", activity.getString(R.string.disbled_at_device_boot)), texts.take(3))
        // Parallel and remap assistant have no startup support.
        assertFalse(texts.contains("Parallel"))
        assertFalse(texts.contains("Remap assistant"))
    }

    @Test
    fun rowsShowTheNameBesideAToggleOfItsOwnSize() {
        val row = AppHost.rowWith(list, "Caffeine")
        // The name must get a positive width beside the toggle, and the toggle image must be
        // exactly as wide as its container.
        assertTrue(row.findViewById<View>(R.id.startupmanager_modulename).width > 0)
        assertEquals(row.findViewById<View>(R.id.startupmanager_toggle_state_image).width,
            row.findViewById<View>(R.id.startupmanager_toggle_state).width)
    }

    @Test
    fun tappingAModuleTogglesItsBootFlag() {
        // Shake actions starts under the disabled header. Tapping its toggle must set the boot
        // flag and, after idling, move it above that header.
        val row = (0 until list.childCount).map { list.getChildAt(it) }.first { AppHost.texts(it).contains("Shake actions") }
        row.findViewById<View>(R.id.startupmanager_toggle_state).performClick()
        AppHost.idle()
        assertTrue(BootHelper(activity).shouldBoot("cometin_shakeactions"))
        val texts = firstTexts()
        assertTrue(texts.indexOf("Shake actions") < texts.indexOf(activity.getString(R.string.disbled_at_device_boot)))
    }
}
