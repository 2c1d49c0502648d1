/*
 * Hosts the migration tool screens: a navigation host fragment switched by a bottom navigation
 * view, under a toolbar whose back arrow runs through onBackPressed. showAppBars slides both bars
 * off screen or back, and a bar is set GONE only after its hide animation ends, so each helper's
 * visibility check decides whether a call starts an animation. Back from the settings destination
 * goes to home; from any other destination it closes the activity. Other code can move the
 * navigation host to a destination id through navigateTo.
 */
package host.stjin.cometin.ui.migrationtool

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.updatePadding
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.navigateUp
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import host.stjin.cometin.BaseSplitActivity
import host.stjin.cometin.R

class MigrationToolActivity : BaseSplitActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_migration_tool)
        checkForDarkModeAndSetFlags()


        setToolbar()

        val navView: BottomNavigationView = findViewById(R.id.nav_view_migrationtool)

        val navController = (supportFragmentManager.findFragmentById(R.id.nav_host_fragment_migration_tool) as NavHostFragment).navController

        // Ties bottom navigation item taps to the nav controller, and keeps the selected item in
        // step with the current destination.
        NavigationUI.setupWithNavController(navView, navController)

    }

    /**
     * Transition the toolbar (top of screen) and bottomappbar (bottom of screen) in or out of visible (true) or gone (false)
     */
    fun showAppBars(show: Boolean) {
        showBottomAppBar(show)
        showToolbar(show)
    }

    private fun showBottomAppBar(show: Boolean) {
        val navView = findViewById<BottomNavigationView>(R.id.nav_view_migrationtool)

        // Acts only on a real change: showing a bar that is already VISIBLE, or hiding one that is
        // already GONE, does nothing.
        if (show && (navView.visibility == View.GONE)) {
            navView.visibility = View.VISIBLE
            // A view's animator keeps its last listener, so the hide listener is cleared here;
            // otherwise the end of this show animation would set the bar GONE again.
            navView.animate().translationY(0f).setListener(null)
        } else if (!show && (navView.visibility == View.VISIBLE)) {
            // Slides the bar down by its own height, e.g. a 56 px bar ends at translationY 56,
            // just below its resting place.
            navView.animate().translationY(navView.height.toFloat())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            // Set only once the slide has finished, so the bar stays drawn while
                            // it moves out.
                            navView.visibility = View.GONE
                        }
                    })
        }

    }

    private fun showToolbar(show: Boolean) {
        if (show && (findViewById<AppBarLayout>(R.id.fragment_module_appbarlayout_migrationtool).visibility == View.GONE)) {
            findViewById<AppBarLayout>(R.id.fragment_module_appbarlayout_migrationtool).visibility = View.VISIBLE
            // Back to its resting place, since -0f equals 0.
            findViewById<AppBarLayout>(R.id.fragment_module_appbarlayout_migrationtool).animate().translationY(-0f).setListener(null)
        } else if (!show && (findViewById<AppBarLayout>(R.id.fragment_module_appbarlayout_migrationtool).visibility == View.VISIBLE)) {
            // Slides up by its own height, e.g. a 120 px app bar ends at translationY -120.
            findViewById<AppBarLayout>(R.id.fragment_module_appbarlayout_migrationtool).animate().translationY(-findViewById<AppBarLayout>(R.id.fragment_module_appbarlayout_migrationtool).height.toFloat())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            findViewById<AppBarLayout>(R.id.fragment_module_appbarlayout_migrationtool).visibility = View.GONE
                        }
                    })
        }
    }

    private fun setToolbar() {

        // Push the app bar below the status bar
        findViewById<AppBarLayout>(R.id.fragment_module_appbarlayout_migrationtool).doOnApplyWindowInsets { view, insets, initialPadding ->
            view.updatePadding(
                    top = initialPadding.top + insets.systemWindowInsetTop)
        }
        findViewById<Toolbar>(R.id.fragment_module_toolbar_migrationtool).setNavigationIcon(R.drawable.ic_arrow_back_24px)
        // The toolbar arrow and the system back key share the same handling.
        findViewById<Toolbar>(R.id.fragment_module_toolbar_migrationtool).setNavigationOnClickListener { onBackPressed() }

    }


    override fun onBackPressed() {
        val navController = findNavController(R.id.nav_host_fragment_migration_tool)
        val destination = navController.currentDestination
        // A null destination counts as not being settings, so the activity closes.
        if (destination != null && destination.id== R.id.nav_settings_migration_tool){
            // Settings returns to the home destination instead of closing the tool.
            navigateTo(R.id.nav_home_migration_tool)
        } else {
            finish()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.nav_host_fragment_migration_tool)
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }

    /**
     * The navigationId must be a destination or action the nav controller can resolve; otherwise
     * navigate throws.
     */
    fun navigateTo(navigationId: Int) {
        val navController = findNavController(R.id.nav_host_fragment_migration_tool)
        navController.navigate(navigationId)
    }
}
