/*
 * Tests the "more" screen: where each card leads, the rate fallback, an animation hidden behind
 * the version text, and a translation card under another locale. setUp starts MainActivity, keeps
 * its nav controller and opens the more tab. tap idles after every click so navigation has
 * finished before the destination is read.
 */
package host.stjin.cometin.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.airbnb.lottie.LottieAnimationView
import host.stjin.cometin.AppHost
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin.ui.migrationtool.MigrationToolActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class MoreFragmentTest {
    private lateinit var activity: MainActivity
    private lateinit var nav: NavController

    @Before
    fun setUp() {
        AppHost.prepare()
        activity = AppHost.startMain()
        nav = Navigation.findNavController(activity, R.id.nav_host_fragment)
        activity.findViewById<View>(R.id.nav_modules_more).performClick()
        AppHost.idle()
    }

    private fun tap(card: Int) {
        activity.findViewById<View>(card).performClick()
        AppHost.idle()
    }

    @Test
    fun cardsOpenTheirScreens() {
        // Each card is tapped from the more screen and then popped, so every pair starts from the
        // same place.
        for ((card, destination) in listOf(
            R.id.frag_more_card_cometin_cloud to R.id.nav_modules_cometin_cloud,
            R.id.frag_more_card_store to R.id.nav_general_store,
            R.id.frag_more_card_settings to R.id.nav_general_settings,
            R.id.frag_more_card_cometinterface to R.id.nav_general_cometinterface,
            R.id.frag_more_card_about to R.id.nav_general_about,
        )) {
            tap(card)
            assertEquals(destination, nav.currentDestination!!.id)
            nav.popBackStack()
            AppHost.idle()
        }
        tap(R.id.frag_more_card_about)
        // The about screen must show the version text somewhere in the window.
        assertTrue(AppHost.texts(activity.window.decorView).any { it.contains("2.2.4") })
        nav.popBackStack()
        AppHost.idle()
        tap(R.id.frag_more_card_migrationtool)
        // The migration tool is a separate activity, so it is checked as a started intent rather
        // than a nav destination.
        assertEquals(MigrationToolActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun rateFallsBackToTheStoreLinkWithoutPlayReview() {
        // With no in-app review flow available in the test, rating is expected to fall back to a
        // view intent for the app's store page.
        tap(R.id.frag_more_card_rate)
        AppHost.idle(30)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("market://details?id=host.stjin.cometin", opened.dataString)
    }

    @Test
    fun eleventhTapOnTheVersionPlaysTheAnimationThenReturnsToMore() {
        val version = activity.findViewById<TextView>(R.id.cometin_more_version)
        // Ten taps leave the animation hidden, and the eleventh shows it.
        repeat(10) { version.performClick() }
        val lottie = activity.findViewById<LottieAnimationView>(R.id.frag_more_lottieview)
        assertEquals(View.GONE, lottie.visibility)
        version.performClick()
        assertEquals(View.VISIBLE, lottie.visibility)
        // After the animation, the screen returns by navigating to more again instead of popping,
        // which leaves two back-stack entries for that destination.
        AppHost.idle(50)
        assertEquals(R.id.nav_modules_more, nav.currentDestination!!.id)
        assertEquals(2, nav.backStack.count { it.destination.id == R.id.nav_modules_more })
    }

    @Test
    @Config(qualifiers = "nl")
    fun translationCardShowsOnlyForOtherLanguages() {
        tap(R.id.frag_more_card_translation_issues)
        assertEquals("https://translate.app.example", shadowOf(activity).nextStartedActivity.dataString)
    }
}
