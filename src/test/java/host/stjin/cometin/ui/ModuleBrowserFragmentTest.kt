/*
 * Tests the module browser reached from MainActivity: the catalogue size, the favourites row,
 * case-insensitive search, the help dialog, install and reinstall, and a search code that starts
 * the logging service. setUp opens the browser from its navigation item and idles. search and
 * tapInstall then drive the screen as a user would. tapInstall depends on the list having been
 * filtered first, so the wanted row is among the children that are laid out.
 */
package host.stjin.cometin.ui

import android.Manifest
import android.content.DialogInterface
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.navigation.Navigation
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import host.stjin.cometin.AppHost
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.LoggingForegroundService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ModuleBrowserFragmentTest {
    /**
     * Assigned fresh in setUp for each test.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        AppHost.prepare()
        activity = AppHost.startMain()
        activity.findViewById<View>(R.id.nav_modules_browser).performClick()
        AppHost.idle(40)
    }

    /**
     * Looked up again on every access, because navigating away and back can replace the fragment
     * and its views.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.frag_modulebrowser_recyclerview)

    /**
     * Opens the search field through the fab, types the query and sends the IME search action,
     * then idles so the filtered list is laid out.
     */
    private fun search(query: String) {
        activity.findViewById<FloatingActionButton>(R.id.frag_modulebrowser_search_fab).performClick()
        val field = activity.findViewById<TextInputEditText>(R.id.frag_modulebrowser_search_TIET)
        field.setText(query)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        AppHost.idle(40)
    }

    /** Taps the install part of the row of the module named [name] (the list must show it). */
    private fun tapInstall(name: String) {
        // Scrolling to the top and idling puts the first rows on screen. first throws if no
        // laid-out child shows the name.
        list.scrollToPosition(0)
        AppHost.idle()
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { AppHost.texts(it).contains(name) }
        // The sub card is the install part of the row.
        row.findViewById<View>(R.id.list_modulebrowser_card_sub).performClick()
        AppHost.idle()
    }

    @Test
    fun catalogueListsEveryModuleUnderItsHeaderWithFavourites() {
        // 13 modules and the "all modules" header
        assertEquals(14, list.adapter!!.itemCount)
        // The favourites list is a separate RecyclerView and is expected to hold four items.
        assertEquals(4, activity.findViewById<RecyclerView>(R.id.frag_modulebrowser_recyclerview_user_fav).adapter!!.itemCount)
    }

    @Test
    fun favouritesRowLeavesTheCatalogueRowsOnScreen() {
        // A positive height and text in the second child show that the favourites row does not
        // push the catalogue off screen.
        assertTrue(list.height > 0)
        assertTrue(AppHost.texts(list.getChildAt(1)).isNotEmpty())
    }

    @Test
    fun searchMatchesNameOrDescriptionIgnoringCase() {
        search("CAFFEINE")
        // Upper-case input still finds the module. Two items matches the full catalogue's pattern
        // of the header plus one module.
        assertEquals(2, list.adapter!!.itemCount)
        assertTrue(AppHost.texts(list).contains("Caffeine"))
        // This query matches by description, since it is not part of any module name.
        search("shake the phone")
        assertTrue(AppHost.texts(list).contains("Shake actions"))
    }

    @Test
    fun descriptionOpensHowModulesWork() {
        activity.findViewById<TextView>(R.id.frag_modulebrowser_desc_text).performClick()
        AppHost.dialogWith(activity.getString(R.string.how_do_modules_work))
    }

    @Test
    fun installedModuleLeadsToTheManagerAndARemovedOneComesBackOnInstall() {
        search("caffeine")
        // Caffeine is already installed, so tapping install is expected to go to the manager
        // rather than ask.
        tapInstall("Caffeine")
        assertEquals(R.id.nav_modules_manage, Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination!!.id)
        activity.findViewById<View>(R.id.nav_modules_browser).performClick()
        AppHost.idle(40)
        // Removing the module through ModuleManager and searching again leads to the path where
        // install asks for confirmation by name.
        ModuleManager(activity).removeModule("cometin_caffeine")
        assertFalse(ModuleManager(activity).isModuleInstalled("cometin_caffeine"))
        search("caffeine")
        tapInstall("Caffeine")
        AppHost.dialogWith(activity.getString(R.string.module_install_confirmation, "Caffeine"))
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertTrue(ModuleManager(activity).isModuleInstalled("cometin_caffeine"))
    }

    @Test
    fun debugCodeStartsLoggingModeOnceStorageIsGranted() {
        // The storage permission is granted first, and the special search query is then expected
        // to start LoggingForegroundService.
        shadowOf(AppHost.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        search("debuggerinoValentino")
        assertEquals(LoggingForegroundService::class.java.name, shadowOf(AppHost.app).nextStartedService.component!!.className)
    }
}
