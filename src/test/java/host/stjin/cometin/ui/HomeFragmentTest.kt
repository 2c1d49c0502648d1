/*
 * Drives the home screen of MainActivity under Robolectric. Each test resets the app through
 * AppHost.prepare, may mark modules active in the modules preference file, starts the activity,
 * and then checks what the home cards show or where a tap leads. setActive writes to the same
 * shared preferences the screen reads. It must therefore run before startMain when the state
 * should be seen at launch, or be followed by AppHost.idle when the screen should react to a later
 * change.
 */
package host.stjin.cometin.ui

import android.content.Context
import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elconfidencial.bubbleshowcase.BubbleShowCase
import com.google.android.material.card.MaterialCardView
import host.stjin.cometin.AppHost
import host.stjin.cometin.R
import host.stjin.cometin.settings.IntroductionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    @Before
    fun setUp() = AppHost.prepare()

    /**
     * Sets each given id to true in the preference file named by R.string.PREF_modules. commit
     * writes synchronously, so the values are stored before the next step runs, and a repeated id
     * just writes the same key again.
     */
    private fun setActive(vararg ids: String) {
        val prefs = AppHost.app.getSharedPreferences(AppHost.app.getString(R.string.PREF_modules), Context.MODE_PRIVATE)
        prefs.edit().apply { ids.forEach { putBoolean(it, true) } }.commit()
    }

    @Test
    fun activeCountFollowsModuleChanges() {
        val activity = AppHost.startMain()
        val active = activity.findViewById<TextView>(R.id.frag_home_active_modules)
        assertEquals("0 active", active.text.toString())
        // The two ids are written after launch, and the label moves from "0 active" to "2 active"
        // only after idling. So the screen must follow preference changes rather than read them
        // once at start.
        setActive("cometin_caffeine", "cometin_sync")
        AppHost.idle()
        assertEquals("2 active", active.text.toString())
    }

    @Test
    fun moreThanFiveActiveWithoutPurchaseWarnsAndLeadsToStore() {
        // Six ids, one more than the five the test name allows without a purchase, are written
        // before launch so the warning is shown at start.
        setActive("cometin_caffeine", "cometin_sync", "cometin_headsup", "cometin_immersive", "cometin_applock", "cometin_parallel")
        val activity = AppHost.startMain()
        val dialog = AppHost.dialogWith(activity.getString(R.string.too_many_active_modules))
        // The positive button of the warning is expected to navigate to the store destination.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertEquals(R.id.nav_general_store, androidx.navigation.Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination!!.id)
    }

    @Test
    fun cardsOpenModuleManagerAndBrowser() {
        val activity = AppHost.startMain()
        val nav = androidx.navigation.Navigation.findNavController(activity, R.id.nav_host_fragment)
        activity.findViewById<MaterialCardView>(R.id.frag_home_card_module_browser).performClick()
        assertEquals(R.id.nav_modules_browser, nav.currentDestination!!.id)
        // Returning to home first means the second card is tapped from the same starting screen as
        // the first.
        nav.popBackStack()
        AppHost.idle()
        activity.findViewById<MaterialCardView>(R.id.frag_home_card_installed_modules_sub).performClick()
        assertEquals(R.id.nav_modules_manage, nav.currentDestination!!.id)
    }

    @Test
    fun tourShowsOnceAndSixDimTapsOfferSkippingAll() {
        val activity = AppHost.startMain()
        // single() fails unless exactly one showcase bubble is in the window, which is how "shows
        // once" is checked.
        val bubble = AppHost.find<BubbleShowCase>(activity.window.decorView).single()
        // Six taps on the dim area bring up the dialog that offers to skip the whole tour, and the
        // latest dialog is taken as that offer.
        repeat(6) { bubble.performClick() }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertTrue(AppHost.find<BubbleShowCase>(activity.window.decorView).isEmpty())
        // Skipping must clear every bubble and set the "any_introduction" flag, so the tour counts
        // as seen.
        assertTrue(IntroductionManager(activity).getSettingsBool("any_introduction"))
    }

    @Test
    fun newsComesFromTheFeedAndReadOpensTheArticle() {
        val activity = AppHost.startMain()
        AppHost.idle()
        val news = activity.findViewById<RecyclerView>(R.id.frag_home_card_news_recylerview)
        // After idling, the feed is expected to fill the news list with two items.
        assertEquals(2, news.adapter!!.itemCount)
        assertTrue(AppHost.texts(news).contains("Modules get a startup manager"))
        // The read button of the first row must start a view intent that carries that article's
        // link as its data.
        news.getChildAt(0).findViewById<MaterialCardView>(R.id.tv_home_news_read_button).performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://news.example/2020/11/startup-manager/", opened.dataString)
    }
}
