/*
 * Provides a base activity for module screens delivered as split install modules. It installs
 * SplitCompat on the base context, sets system bar flags from the dark mode setting, and pads
 * views for window insets. initialiseViewsForModuleActivity wires the module toolbar: title, back
 * navigation, menu, and a status bar whose clicks toggle the module through ModuleManager and
 * BootHelper. setStatus reads the stored module status and repaints the status title, icon and
 * circular-reveal background. Between onResume and onPause, a listener on the modules
 * SharedPreferences repaints the status after any change, but only while the module_id field is
 * set and the preferences have been loaded.
 */
package host.stjin.cometin

import android.animation.Animator
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewAnimationUtils
import android.view.WindowInsets
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.updatePadding

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.play.core.splitcompat.SplitCompat

import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.modules.ModuleManager.Companion.getModuleName
import host.stjin.cometin.modules.ModuleManager.Companion.getModuleStatus
import host.stjin.cometin.modules.ModuleManager.Companion.setModuleStatus
import host.stjin.cometin.settings.SettingsManager
import host.stjin.cometin.utils.dialogs.ModuleDialogs.reachedMaximumModulesDialog

import kotlin.math.max

abstract class BaseSplitActivity : AppCompatActivity() {
    /**
     * Stays null until setPrefs runs from initialiseViewsForModuleActivity, so onResume and
     * onPause skip the listener before that.
     */
    private var modulePrefs: SharedPreferences? = null
    /**
     * Drives status refresh in onResume and the preference listener when non-null;
     * initialiseViewsForModuleActivity takes its own module_id argument and does not assign this
     * field.
     */
    var module_id: String? = null
    var module_fab: ExtendedFloatingActionButton? = null
    var parentView: CoordinatorLayout? = null

    /**
     * Ignores which key changed: any write to the modules preferences re-reads the status, for
     * example after the reset menu action removes the module's prefs.
     */
    private val prefListener: SharedPreferences.OnSharedPreferenceChangeListener = object : SharedPreferences.OnSharedPreferenceChangeListener {
        override fun onSharedPreferenceChanged(sharedPrefs: SharedPreferences?, key: String?) {
            module_id?.let { setStatus(this@BaseSplitActivity, it) }
        }
    }

    private fun setPrefs(context: Context) {
        modulePrefs = context.getSharedPreferences(context.getString(R.string.PREF_modules), MODE_PRIVATE)
    }

    /**
     * Unregisters under the same conditions onResume used to register, so the listener is never
     * held while the activity is paused.
     */
    override fun onPause() {
        super.onPause()
        if (module_id != null && modulePrefs != null) {
            modulePrefs!!.unregisterOnSharedPreferenceChangeListener(prefListener)
        }
    }

    /**
     * Changes made while paused were not heard by the listener, so the status is re-read before
     * listening again.
     */
    override fun onResume() {
        super.onResume()
        if (module_id != null) {
            setStatus(this, module_id!!)
            if (modulePrefs != null) {
                modulePrefs!!.registerOnSharedPreferenceChangeListener(prefListener)
            }
        }

    }

    /**
     * Forces night mode when the dark_mode setting is true, otherwise follows the system, then
     * sets status and navigation bar icon flags to match the mode now in effect. LAYOUT_STABLE
     * with LAYOUT_HIDE_NAVIGATION lets content draw behind the system bars, which is why the inset
     * padding helpers below exist.
     */
    fun checkForDarkModeAndSetFlags() {
        val settingsManager = SettingsManager(this)
        val darkSettings = settingsManager.getSettingsBool("dark_mode")
        if (darkSettings) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
        // Light branches add LIGHT_STATUS_BAR, and LIGHT_NAVIGATION_BAR on Android O and later, so
        // bar icons turn dark; dark branches leave these flags out.
        when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_NO -> {
                //Light
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                            (if (SDK_INT < Build.VERSION_CODES.O) 0 else View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
            }
            AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> {
                //Follow system
                val nightModeFlags: Int = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                // Masks uiMode down to its night bits; for example UI_MODE_NIGHT_YES matches
                // neither named case and falls through to the dark flags.
                when (nightModeFlags) {
                    Configuration.UI_MODE_NIGHT_UNDEFINED -> {
                        // If it cannot be determined if DarkMode/NightMode is on, set it to light mode
                        window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                                    (if (SDK_INT < Build.VERSION_CODES.O) 0 else View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        window.decorView.systemUiVisibility =
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or
                                    (if (SDK_INT < Build.VERSION_CODES.O) 0 else View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                    }
                    else -> {
                        // Reached when the system reports night mode, so the bar icons stay light
                        // on a dark background.
                        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    }
                }
            }
            else -> {
                //Dark
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            }
        }
    }


    /**
     * The padding is captured once when the listener is set, so every later inset dispatch adds to
     * the original padding rather than to padding already grown by earlier insets.
     */
    fun View.doOnApplyWindowInsets(f: (View, WindowInsets, InitialPadding) -> Unit) {
        // Create a snapshot of the view's padding state
        val initialPadding = recordInitialPaddingForView(this)
        // Set an actual OnApplyWindowInsetsListener which proxies to the given
        // lambda, also passing in the original padding state
        setOnApplyWindowInsetsListener { v, insets ->
            f(v, insets, initialPadding)
            // The insets are returned as received, not replaced with consumed insets.
            insets
        }
    }

    /**
     * Does nothing if parentView is null. Bottom padding becomes initial plus the system bottom
     * inset: with 16 px initial padding and a 48 px inset it is 64 px, and it stays 64 px on
     * repeated dispatches instead of growing.
     */
    fun setDefaultInsets() {
        parentView?.doOnApplyWindowInsets { view, insets, initialPadding ->
            view.updatePadding(bottom = initialPadding.bottom + insets.systemWindowInsetBottom)
        }
    }

    private fun recordInitialPaddingForView(view: View) = InitialPadding(
        view.paddingLeft, view.paddingTop,
        view.paddingRight, view.paddingBottom
    )


    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        // Called after super so the activity's context can reach code and resources from installed
        // split modules.
        SplitCompat.install(this)
    }


    fun initialiseViewsForModuleActivity(module_id: String) {
        val appBarLayout = findViewById<AppBarLayout>(R.id.fragment_module_appbarlayout)
        // Pushes the app bar below the status bar, since the layout flags let content draw
        // underneath it.
        appBarLayout.doOnApplyWindowInsets { view, insets, initialPadding ->
            view.updatePadding(top = insets.systemWindowInsetTop + initialPadding.top)
        }
        val toolbar = findViewById<Toolbar>(R.id.fragment_module_toolbar)
        toolbar.title = getModuleName(this, module_id)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24px)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.menu_module)

        val toolbarstatus = findViewById<Toolbar>(R.id.fragment_module_toolbar_status)
        toolbarstatus.setOnClickListener {
            // Enabling goes through setModuleStatus, which returns false when the maximum module
            // count is reached; then the dialog is shown and no boot receiver starts.
            if (!getModuleStatus(this, module_id)) {
                val didSaveStatus = setModuleStatus(this, module_id, true)
                if (didSaveStatus) {
                    // Disabled -> Enabled
                    val moduleBootHelper = BootHelper(this)
                    moduleBootHelper.startBootReceiver(module_id)
                } else {
                    //reached maximum amount of modules limit
                    reachedMaximumModulesDialog(this, this)
                }
            } else {
                // Enabled -> Disabled
                val moduleBootHelper = BootHelper(this)
                // Disabling only calls stopBootReceiver here; the status display follows through
                // the preference listener or the next setStatus once the stored status changes.
                moduleBootHelper.stopBootReceiver(module_id)

            }
        }


        // Returns true for the two handled items; any other item is passed to
        // onOptionsItemSelected and its result returned.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_module_changelog -> {
                    // The changelog is held statically on BaseSplitFragment; while it is null the
                    // menu item does nothing.
                    if (BaseSplitFragment.moduleChangelog != null) {
                        showChangelog(this, BaseSplitFragment.moduleChangelog!!)
                    }
                }
                R.id.action_module_reset -> {
                    ModuleManager(this).removePrefsForModule(module_id)
                }
                else -> return@setOnMenuItemClickListener super.onOptionsItemSelected(item)
            }
            true
        }
        // Loads the preferences before the first status paint so that a later onResume can
        // register the listener.
        setPrefs(this)
        setStatus(this, module_id)
    }

    /**
     * Shows the changelog HTML in a dialog whose links are clickable through LinkMovementMethod.
     */
    private fun showChangelog(context: Context, changelog: String) {

        // parentView only supplies layout params for inflation; the view is not attached to it and
        // goes to the dialog instead.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.html_dialog, parentView, false)
        val builder = AlertDialog.Builder(this)
        val alertDialog = builder.create()
        alertDialog.setView(dialogView)
        val messageTextView = dialogView.findViewById<TextView>(R.id.htmlText)
        messageTextView.movementMethod = LinkMovementMethod.getInstance()
        // The flags overload of fromHtml needs Android N; flag 0 selects legacy HTML parsing, and
        // older versions use the single-argument form.
        if (SDK_INT >= Build.VERSION_CODES.N) {
            messageTextView.text = Html.fromHtml(changelog, 0)
        } else {
            messageTextView.text = Html.fromHtml(changelog)
        }
        alertDialog.setTitle(context.getString(R.string.changelogs))
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.close)) { dialog, _ -> dialog.dismiss() }
        // Dialog buttons exist only once the dialog is shown, so the colour is applied in the show
        // listener.
        alertDialog.setOnShowListener { //Make the close button colored
            val positiveButton: Button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            positiveButton.setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }
        alertDialog.show()
    }

    private fun revealingCircleAnimationStatusToolBar(revealStatus: Boolean) {
        try {
            // Posting to the view delays the work until after layout, so getDrawingRect returns a
            // real size rather than an empty rect.
            findViewById<View>(R.id.fragment_module_toolbar_status_enabled_background).post {
                // Revealing must make the view visible before the animation starts; hiding keeps
                // it visible until the shrink ends.
                if (revealStatus) {
                    findViewById<View>(R.id.fragment_module_toolbar_status_enabled_background).visibility = View.VISIBLE
                }

                val clippingRect = Rect()
                findViewById<View>(R.id.fragment_module_toolbar_status_enabled_background).getDrawingRect(clippingRect)

                // get the center for the clipping circle
                val cx = clippingRect.centerX()
                val cy = clippingRect.centerY()

                // get the final radius for the clipping circle
                val finalRadius = max(clippingRect.width(), clippingRect.height())

                val anim: Animator = ViewAnimationUtils.createCircularReveal(
                    findViewById(R.id.fragment_module_toolbar_status_enabled_background),
                    cx,
                    cy,
                    if (revealStatus) 0f else finalRadius.toFloat(),
                    if (revealStatus) finalRadius.toFloat() else 0f
                )

                anim.interpolator = AccelerateDecelerateInterpolator()
                anim.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    // Only the hide animation sets INVISIBLE at its end, so setStatus sees a state
                    // that matches what is on screen.
                    override fun onAnimationEnd(animation: Animator) {
                        if (!revealStatus) {
                            findViewById<View>(R.id.fragment_module_toolbar_status_enabled_background).visibility = View.INVISIBLE
                        }
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
                anim.start()
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Looks up views by id, so it needs the module toolbar layout to be set. Applies enabled or
     * disabled text, colour and icon, and animates the background only when its visibility
     * disagrees with the status, so repeated calls from onResume and the listener do not replay
     * the animation.
     */
    private fun setStatus(context: Context, module_id: String) {
        if (getModuleStatus(context, module_id)) {
            findViewById<TextView>(R.id.fragment_module_toolbar_status_title).text = context.getString(R.string.enabled)
            findViewById<TextView>(R.id.fragment_module_toolbar_status_title).setTextColor(ContextCompat.getColor(context, R.color.SubCardPrimaryTextOrDrawableColor))
            findViewById<ImageView>(R.id.fragment_module_toolbar_status_icon).setImageResource(R.drawable.ic_check_24px)
            findViewById<ImageView>(R.id.fragment_module_toolbar_status_icon).setColorFilter(ContextCompat.getColor(context, R.color.SubCardPrimaryTextOrDrawableColor), PorterDuff.Mode.SRC_IN)
            //Reveal the enabled background if needed
            if (findViewById<View>(R.id.fragment_module_toolbar_status_enabled_background).visibility == View.INVISIBLE) {
                revealingCircleAnimationStatusToolBar(true)
            }
        } else {
            //The module is disabled
            findViewById<TextView>(R.id.fragment_module_toolbar_status_title).text = context.getString(R.string.disabled)
            findViewById<TextView>(R.id.fragment_module_toolbar_status_title).setTextColor(ContextCompat.getColor(context, R.color.white))
            findViewById<ImageView>(R.id.fragment_module_toolbar_status_icon).setImageResource(R.drawable.ic_close)
            findViewById<ImageView>(R.id.fragment_module_toolbar_status_icon).setColorFilter(ContextCompat.getColor(context, R.color.white), PorterDuff.Mode.SRC_IN)
            //Hide the enabled background if needed
            if (findViewById<View>(R.id.fragment_module_toolbar_status_enabled_background).visibility == View.VISIBLE) {
                revealingCircleAnimationStatusToolBar(false)
            }
        }
    }

    /**
     * Snapshot of a view's padding, captured before any insets are added.
     */
    data class InitialPadding(
        val left: Int,
        val top: Int,
        val right: Int,
        val bottom: Int
    )
}
