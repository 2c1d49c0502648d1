/*
 * Provides the simple settings screen of the shake-actions module: it shows and edits which action
 * a shake triggers, how many shakes and what sensitivity are needed, and two toggles for
 * screen-off behaviour and vibration. All settings live in a ModulePrefs instance created in
 * onCreateView. Every edit writes to it and then redraws through loadPrefs, which clears the
 * widgets, fills them from the prefs and reattaches listeners. onResume is the central refresh
 * point: the lifecycle, the toggles, a dialog and a SharedPreferences listener all call it. The
 * listener is registered in onResume and removed in onPause. The app and action pickers are
 * AlertDialogs built from PackageManager queries and from parallel arrays in resources.
 */
package host.stjin.cometin_shakeactions.ui.simple

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageItemInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R as CometinR
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.utils.ServiceTools
import host.stjin.cometin_shakeactions.R
import host.stjin.cometin_shakeactions._BOOT.Services
import host.stjin.cometin_shakeactions.prefs.ModulePrefs
import host.stjin.cometin_shakeactions.service.ShakeDetectorService
import host.stjin.cometin_shakeactions.utils.Permissions
import host.stjin.expandablecardview.ExpandableCardView

/**
 * Implements View.OnClickListener itself, so a single onClick dispatches on view id for every
 * chip, picker button, toggle card and the fab; the string passed to the base class matches the
 * module id used with ModuleManager below.
 */
class ShakeActionsFragment : BaseSplitFragment("cometin_shakeactions"),
    View.OnClickListener {

    /**
     * Assigned in setPrefs during onCreateView; every method that reads or writes settings runs
     * after that point, otherwise the lateinit access throws.
     */
    private lateinit var currentModulePreferences: ModulePrefs
    /**
     * Handle on the PREF_modules file, kept only to register and unregister prefListener; it stays
     * null until setPrefs runs, hence the null checks in onPause and onResume.
     */
    private var modulePrefs: SharedPreferences? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        // Create a new view based on the adjusted layout file
        val root = inflater.inflate(R.layout.shakeactions_fragment, container, false)

        // Set the components of the simple activity
        setValues(root)

        // setValues above must come first because onResume, onClick and the pickers render into
        // the rootView set there; setPrefs must precede the advanced-mode check below, which reads
        // the lateinit prefs.
        setPrefs(requireContext())

        // If advanced mode is enabled, send the user there
        if (currentModulePreferences.advancedModeEnabled) {
            (activity as ModuleActivity).navigateToModule("", CometinR.id.nav_module_shakeactions_advanced)
        }

        // Initialize the views and super views
        abstractInitViews(root)

        // On first display, handles a module that is flagged enabled but whose service is not
        // running.
        checkIfModuleCouldBeDisabled(requireContext(), root)

        // Adds the module_not_working notice through the base class helper.
        setAnnouncement(requireContext(), root)

        return root
    }

    /**
     * Sets up base-class chrome: default insets, the changelog text, and the bottom sheet that
     * receives the module info view together with the version string below.
     */
    private fun abstractInitViews(root: View) {
        val app_version = "1.1.1"

        setDefaultInsets()
        setChangelog(requireContext().resources.getString(R.string.module_changelog))

        val BOTTOMAPPSHEET = root.findViewById<LinearLayout>(R.id.module_BottomAppBar)
        val TEXTVIEW_MODULE_INFO = root.findViewById<TextView>(R.id.module_BottomAppBar_ModuleInfo)
        initBottomSheet(requireContext(), root, BOTTOMAPPSHEET, TEXTVIEW_MODULE_INFO, app_version)
    }

    /**
     * Fills fields inherited from BaseSplitFragment; rootView is the view that onResume, onClick
     * and the picker dialogs later render into.
     */
    private fun setValues(root: View) {
        rootView = root
        module_fab = root.findViewById(R.id.module_fab)
        parentView = root.findViewById(R.id.fragment_module_CL)
    }

    /**
     * Shows the fab only when checkMinimalPermissions reports zero missing permissions; any
     * positive count hides it.
     */
    private fun setFab(context: Context, root: View) {
        if (checkMinimalPermissions(context) == 0) {
            root.findViewById<ExtendedFloatingActionButton>(R.id.module_fab).show()
        } else {
            root.findViewById<ExtendedFloatingActionButton>(R.id.module_fab).hide()
        }
    }

    /**
     * Enables both toggle switches and their card-header switches and wires them to the toggle
     * methods. Each listener acts only when the reporting view isPressed, so the programmatic
     * setChecked and setSwitch calls made by loadPrefs never write back to the prefs. clearPrefs
     * removes these listeners before each reload, and loadPrefs reattaches them at its end.
     */
    private fun setSwitchListeners(context: Context, root: View) {
        // This listener is only created when needed
        if (checkMinimalPermissions(context) == 0) {

            // These listeners are to detect touch on the whole card, and the switch. As the switch may not receive touch but should still be toggled.
            root.findViewById<ExpandableCardView>(R.id.module_card_screenoff)
                .setSwitchEnabled(true)
            root.findViewById<ExpandableCardView>(R.id.module_card_screenoff)
                .setOnSwitchChangeListener { view: View?, isChecked: Boolean ->
                    if (view?.isPressed!!) {
                        toggleScreenoff(isChecked)
                    }
                }

            root.findViewById<SwitchMaterial>(R.id.module_ScreenOffEnableSwitch).isEnabled =
                true
            root.findViewById<SwitchMaterial>(R.id.module_ScreenOffEnableSwitch)
                .setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                    if (buttonView.isPressed) {
                        toggleScreenoff(isChecked)
                    }
                }

            root.findViewById<ExpandableCardView>(R.id.module_card_vibrate)
                .setSwitchEnabled(true)
            root.findViewById<ExpandableCardView>(R.id.module_card_vibrate)
                .setOnSwitchChangeListener { view: View?, isChecked: Boolean ->
                    if (view?.isPressed!!) {
                        toggleVibrate(isChecked)
                    }
                }


            root.findViewById<SwitchMaterial>(R.id.module_vibrateEnableSwitch).isEnabled =
                true
            root.findViewById<SwitchMaterial>(R.id.module_vibrateEnableSwitch)
                .setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                    if (buttonView.isPressed) {
                        toggleVibrate(isChecked)
                    }
                }
        }
    }

    /**
     * With an argument, the value is stored as given; with none, the stored flag is flipped, e.g.
     * true becomes false, which is how card taps from onClick use it. Either way onResume is then
     * called directly to redraw the screen from the new value.
     */
    private fun toggleScreenoff(overrideValue: Boolean? = null) {
        if (overrideValue != null) {
            if (!overrideValue) {
                currentModulePreferences.screenOffBehaviourEnabled = false
                onResume()
            } else {
                currentModulePreferences.screenOffBehaviourEnabled = true
                onResume()
            }
        } else {
            if (currentModulePreferences.screenOffBehaviourEnabled) {
                currentModulePreferences.screenOffBehaviourEnabled = false
                onResume()
            } else {
                currentModulePreferences.screenOffBehaviourEnabled = true
                onResume()
            }
        }
    }

    /**
     * Same contract as toggleScreenoff, applied to the vibrate-on-action flag: the argument is
     * stored as given, no argument flips the flag, then onResume redraws.
     */
    private fun toggleVibrate(overrideValue: Boolean? = null) {
        if (overrideValue != null) {
            if (!overrideValue) {
                currentModulePreferences.vibrateOnActionEnabled = false
                onResume()
            } else {
                currentModulePreferences.vibrateOnActionEnabled = true
                onResume()
            }
        } else {
            if (currentModulePreferences.vibrateOnActionEnabled) {
                currentModulePreferences.vibrateOnActionEnabled = false
                onResume()
            } else {
                currentModulePreferences.vibrateOnActionEnabled = true
                onResume()
            }
        }
    }

    /**
     * When no permissions are missing, registers this fragment as the click handler for the four
     * button chips, both picker buttons, both toggle cards and the fab. Otherwise it detaches all
     * of them, so these widgets ignore taps until permissions are present.
     */
    private fun setOnClickListener(context: Context, root: View) {
        // This listener is only created when needed
        if (checkMinimalPermissions(context) == 0) {
            root.findViewById<Chip>(R.id.module_button_chip_recents).setOnClickListener(this)
            root.findViewById<Chip>(R.id.module_button_chip_back).setOnClickListener(this)
            root.findViewById<Chip>(R.id.module_button_chip_home).setOnClickListener(this)
            root.findViewById<Chip>(R.id.module_button_chip_power).setOnClickListener(this)
            root.findViewById<MaterialButton>(R.id.module_choose_app_button)
                .setOnClickListener(this)
            root.findViewById<MaterialButton>(R.id.module_choose_action_button)
                .setOnClickListener(this)
            root.findViewById<MaterialCardView>(R.id.module_ScreenOffEnableCard)
                .setOnClickListener(this)
            root.findViewById<MaterialCardView>(R.id.module_vibrateEnableCard)
                .setOnClickListener(this)
            root.findViewById<ExtendedFloatingActionButton>(R.id.module_fab)
                .setOnClickListener(this)
        } else {
            // Reset the happy path listeners
            root.findViewById<Chip>(R.id.module_button_chip_recents).setOnClickListener(null)
            root.findViewById<Chip>(R.id.module_button_chip_back).setOnClickListener(null)
            root.findViewById<Chip>(R.id.module_button_chip_home).setOnClickListener(null)
            root.findViewById<Chip>(R.id.module_button_chip_power).setOnClickListener(null)
            root.findViewById<MaterialButton>(R.id.module_choose_app_button)
                .setOnClickListener(null)
            root.findViewById<MaterialButton>(R.id.module_choose_action_button)
                .setOnClickListener(null)
            root.findViewById<MaterialCardView>(R.id.module_ScreenOffEnableCard)
                .setOnClickListener(null)
            root.findViewById<MaterialCardView>(R.id.module_vibrateEnableCard)
                .setOnClickListener(null)
            root.findViewById<ExtendedFloatingActionButton>(R.id.module_fab)
                .setOnClickListener(null)
        }
    }


    /**
     * Resets every widget that loadPrefs fills to a blank state: chips unchecked, subtitles empty,
     * switches off. The switch listeners are removed here, so the refill that follows in loadPrefs
     * runs without them; setSwitchListeners restores them afterwards.
     */
    private fun clearPrefs(root: View) {
        root.findViewById<Chip>(R.id.module_button_chip_home).isChecked = false
        root.findViewById<Chip>(R.id.module_button_chip_recents).isChecked = false
        root.findViewById<Chip>(R.id.module_button_chip_back).isChecked = false
        root.findViewById<Chip>(R.id.module_button_chip_power).isChecked = false
        root.findViewById<TextView>(R.id.module_LaunchappSubText).text = null
        root.findViewById<TextView>(R.id.module_ActionSubText).text = null
        root.findViewById<SwitchMaterial>(R.id.module_ScreenOffEnableSwitch).isChecked = false
        root.findViewById<ExpandableCardView>(R.id.module_card_screenoff)
            .setSwitch(false)
        root.findViewById<SwitchMaterial>(R.id.module_ScreenOffEnableSwitch)
            .setOnCheckedChangeListener(null)
        root.findViewById<ExpandableCardView>(R.id.module_card_screenoff)
            .removeOnSwitchChangeListener()
        root.findViewById<SwitchMaterial>(R.id.module_vibrateEnableSwitch).isChecked = false
        root.findViewById<ExpandableCardView>(R.id.module_card_vibrate)
            .setSwitch(false)
        root.findViewById<SwitchMaterial>(R.id.module_vibrateEnableSwitch)
            .setOnCheckedChangeListener(null)
        root.findViewById<ExpandableCardView>(R.id.module_card_vibrate)
            .removeOnSwitchChangeListener()
    }

    /**
     * Redraws the whole screen from currentModulePreferences. It clears it, writes the shake-count
     * and sensitivity titles and seekbars, sets both toggles, marks the current action, and
     * finally reattaches every listener. onResume, onClick, the seekbars and the pickers all use
     * it as the common refresh, so the listener setup at the end must stay after all programmatic
     * updates.
     */
    private fun loadPrefs(context: Context, root: View) {
        clearPrefs(root)

        // Setup the title currentModulePreferences
        root.findViewById<TextView>(R.id.module_title_amountofshakesneeded).text =
            context.resources.getString(
                R.string.shakes_required_before_executing_action_,
                currentModulePreferences.amountOfShakesNeeded
            )

        // Convert sensitivity integers to a more user friendly string
        if (currentModulePreferences.sensitivity < 7) {
            // Values below 7 take this branch, e.g. 5 shows not_so_sensitive. Because 6 is already
            // caught here, the next branch only handles 7 through 12, e.g. 9 shows
            // normal_sensitive. Anything above 12, e.g. 15, falls through to very_sensitive.
            root.findViewById<TextView>(R.id.module_title_sensitivity).text =
                context.resources.getString(
                    R.string.sensitivity_,
                    context.resources.getString(R.string.not_so_sensitive)
                )
        } else if (6 <= currentModulePreferences.sensitivity && 12 >= currentModulePreferences.sensitivity) {
            root.findViewById<TextView>(R.id.module_title_sensitivity).text =
                context.resources.getString(
                    R.string.sensitivity_, context.resources.getString(R.string.normal_sensitive)
                )
        } else {
            root.findViewById<TextView>(R.id.module_title_sensitivity).text =
                context.resources.getString(
                    R.string.sensitivity_, context.resources.getString(R.string.very_sensitive)
                )
        }

        // The seekbars show the raw stored values; clamping happens only in the release handlers
        // attached later, so a value set through them is at least 1 shake and 2 sensitivity.
        root.findViewById<AppCompatSeekBar>(R.id.module_seekbar_amountofshakesneeded).progress =
            currentModulePreferences.amountOfShakesNeeded
        root.findViewById<AppCompatSeekBar>(R.id.module_seekbar_sensitivity).progress =
            currentModulePreferences.sensitivity

        // Update the switches
        root.findViewById<SwitchMaterial>(R.id.module_ScreenOffEnableSwitch).isChecked =
            currentModulePreferences.screenOffBehaviourEnabled        // Update the card to reflect the preference
        // The card-header switch and the inner switch mirror the same flag. The flag is then
        // passed to revealingCircleAnimationOnView together with the card's background and text
        // views.
        root.findViewById<ExpandableCardView>(R.id.module_card_screenoff).setSwitch(currentModulePreferences.screenOffBehaviourEnabled)
        revealingCircleAnimationOnView(
            context,
            root.findViewById(R.id.module_ScreenOffEnableCard_background_color),
            root.findViewById(R.id.module_ScreenOffEnableText),
            currentModulePreferences.screenOffBehaviourEnabled
        )
        // Update the switches
        root.findViewById<SwitchMaterial>(R.id.module_vibrateEnableSwitch).isChecked =
            currentModulePreferences.vibrateOnActionEnabled        // Update the card to reflect the preference
        root.findViewById<ExpandableCardView>(R.id.module_card_vibrate).setSwitch(currentModulePreferences.vibrateOnActionEnabled)
        revealingCircleAnimationOnView(
            context,
            root.findViewById(R.id.module_vibrateEnableCard_background_color),
            root.findViewById(R.id.module_vibrateEnableText),
            currentModulePreferences.vibrateOnActionEnabled
        )


        // Initialize the actionName
        val actionName = "" + currentModulePreferences.getAction()

        // CONSTANTS
        //
        // Always remember value names must match those in res-actionsList
        val APPNAME_VALUE_NAME = "app_"
        // The prefix shows what kind of action is stored: a navigation button, an accessibility
        // action, another listed action, or an app launch stored as app_ plus the app label.
        val BUTTONNAME_VALUE_NAME = "button_"
        val ACTIONNAME_VALUE_NAME = "action_"
        val ACCESSIBILITY_ACTIONNAME_VALUE_NAME = "accessibilityAction_"


        // String concatenation makes actionName non-null; if the stored action is null it becomes
        // the text "null", which matches no prefix and leaves every chip and subtitle blank. The
        // current action is only marked while ModuleManager reports the module enabled.
        if (ModuleManager.getModuleStatus(context, "cometin_shakeactions")) {
            // The prefixes are tested in this order with contains rather than a start match, and
            // the first one found decides the branch.
            if (actionName.contains(BUTTONNAME_VALUE_NAME)) {
                when (actionName) {
                    "button_back" -> {
                        root.findViewById<Chip>(R.id.module_button_chip_back).isChecked = true
                    }

                    "button_home" -> {
                        root.findViewById<Chip>(R.id.module_button_chip_home).isChecked = true
                    }

                    "button_recents" -> {
                        root.findViewById<Chip>(R.id.module_button_chip_recents).isChecked = true
                    }

                    "button_power" -> {
                        root.findViewById<Chip>(R.id.module_button_chip_power).isChecked = true
                    }
                }
            } else if (actionName.contains(ACCESSIBILITY_ACTIONNAME_VALUE_NAME)) {
                // Accessibility actions and plain actions both turn the stored value into its
                // display label through the parallel LIST_ACTIONS_PREFS and LIST_ACTIONS_NAMES
                // arrays.
                val actionDisplayName = actionReverseLookup(context, actionName)
                root.findViewById<TextView>(R.id.module_ActionSubText).text =
                    context.resources.getString(
                        R.string.action_current, actionDisplayName
                    )
            } else if (actionName.contains(ACTIONNAME_VALUE_NAME)) {
                val actionDisplayName = actionReverseLookup(context, actionName)
                root.findViewById<TextView>(R.id.module_ActionSubText).text =
                    context.resources.getString(
                        R.string.action_current, actionDisplayName
                    )
            } else if (actionName.contains(APPNAME_VALUE_NAME)) {
                // The shown label is everything after the first underscore, e.g. app_My_Notes
                // shows My_Notes. Since actionName contains app_ here, an underscore always exists
                // and appname is always set.
                var appname: String? = null
                val appnameIndex = actionName.indexOf('_')
                if (appnameIndex != -1) {
                    appname = actionName.substring(appnameIndex + 1)
                }
                root.findViewById<TextView>(R.id.module_LaunchappSubText).text =
                    context.resources.getString(R.string.app_current, appname)
            }
        }

        // All is set, now set the onClickListeners
        setOnClickListener(context, root)
        // Listeners are attached last, so none of the programmatic updates above reach them.
        setSwitchListeners(context, root)
        setSeekbarListener(context, root)
    }


    /**
     * Handles every registered click: the fab switches to advanced mode, cards flip their flag,
     * picker buttons open dialogs, and chips store a fixed button_ action. loadPrefs then runs for
     * every id, so the screen reflects the change at once. For the picker buttons this refresh
     * happens before any choice is made; the pickers refresh again after a selection.
     */
    override fun onClick(v: View) {
        // Initivialize the context
        val context = requireContext()

        when (v.id) {
            R.id.module_fab -> {
                // The flag is written before navigating, and onCreateView redirects whenever it is
                // set, so later visits to this screen go straight to the advanced one.
                currentModulePreferences.advancedModeEnabled = true
                (activity as ModuleActivity).navigateToModule("", CometinR.id.nav_module_shakeactions_advanced)
            }

            R.id.module_vibrateEnableCard -> toggleVibrate()
            R.id.module_ScreenOffEnableCard -> toggleScreenoff()
            R.id.module_choose_app_button -> showApps(context, rootView)
            R.id.module_choose_action_button -> showActionList(context, rootView)
            R.id.module_button_chip_home -> currentModulePreferences.setAction("button_home")
            R.id.module_button_chip_back -> currentModulePreferences.setAction("button_back")
            R.id.module_button_chip_power -> currentModulePreferences.setAction("button_power")
            R.id.module_button_chip_recents -> currentModulePreferences.setAction("button_recents")
        }

        loadPrefs(
            context, rootView
        )
    }

    /**
     * Unregisters prefListener, so preference changes made while paused do not trigger onResume.
     */
    override fun onPause() {
        super.onPause()

        // Stop the listener
        if (modulePrefs != null) {
            modulePrefs!!.unregisterOnSharedPreferenceChangeListener(prefListener)
        }
    }

    /**
     * Central refresh: fills the base-class UI, shows or hides the permission warning and, when
     * the module is enabled, dismisses any module-disabled dialog and reloads the prefs and the
     * fab. The toggles, the permission dialog and prefListener also call it directly, so
     * everything here must tolerate running repeatedly while the fragment is already resumed.
     */
    override fun onResume() {
        super.onResume()

        val context = requireContext()
        val root = rootView

        val NESTED_SCROLL_VIEW = root.findViewById<NestedScrollView>(R.id.module_content_root_NSV)

        // Set all the values to the appropriate UI elements (perfect for refreshing the UI elements based on set settings)
        setMainUIElements(context, NESTED_SCROLL_VIEW)

        // Check for permissions
        checkForPermissions(context, root)


        // Only refresh the UI if the module is running
        if (ModuleManager.getModuleStatus(context, "cometin_shakeactions")) {

            // The module manually got restarted/started, revoke all createdDialogs that ask for permission
            if (isModuleDisabledDialogInitialized()) moduleDisabledDialog.dismiss()

            // Set the UI of this fragment.
            loadPrefs(context, root)
            // The fab's visibility is only updated while the module is enabled.
            setFab(context, root)
        }

        // Set by the permission dialog's grant button; it is checked once here after the user
        // returns, then cleared so later resumes skip the check.
        if (returnsFromPermissionScreen) {
            // The user returned from the permission screen. Check if there were enough permissions, and that the Module has not crashed.
            checkIfModuleCouldBeDisabled(context, root)
            returnsFromPermissionScreen = false
        }

        // Register the prefslistener
        if (modulePrefs != null) modulePrefs!!.registerOnSharedPreferenceChangeListener(
            prefListener
        )
    }

    /**
     * Handles a module that is flagged enabled while ShakeDetectorService is not running. It stops
     * and disables the module and shows a long snackbar whose action re-enables it;
     * bootEnableModule runs only when enableModule returns true.
     */
    private fun checkIfModuleCouldBeDisabled(context: Context, root: View) {
        if (checkIfServiceIsRunning(context).not() && ModuleManager.getModuleStatus(
                context,
                "cometin_shakeactions"
            )
        ) {
            Services.stopAndDisableModule(context, false)
            snackbar = Snackbar.make(
                root, context.getString(CometinR.string.module_disabled_crashed), Snackbar.LENGTH_LONG
            ).setAction(context.getString(CometinR.string.enable)) {
                if (Services.enableModule(activity, context)) Services.bootEnableModule(context)
            }
            snackbar!!.show()
        }
    }

    private fun setAnnouncement(context: Context, root: View) {
        val announcementTitle = context.resources.getString(R.string.module_not_working)
        val announcementText = context.resources.getString(R.string.module_not_working_desc)
        addAnnouncement(context, root, announcementTitle, announcementText)
    }

    /**
     * Asks ServiceTools whether ShakeDetectorService is currently running.
     */
    private fun checkIfServiceIsRunning(context: Context): Boolean {
        return ServiceTools.isMyServiceRunning(
            context,
            ShakeDetectorService::class.java
        )
    }

    /**
     * Held as a field so the same instance is registered in onResume and unregistered in onPause;
     * SharedPreferences keeps listeners only weakly, so a listener without this strong reference
     * could be collected. Any key change in the PREF_modules file reruns onResume.
     */
    private val prefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _: SharedPreferences?, _: String? ->
            onResume()

        }

    /**
     * The title embeds the count returned by checkMinimalPermissions. The grant button sets
     * returnsFromPermissionScreen before calling grantPermissions, so the next onResume rechecks
     * the module. Dismissing the dialog in any way calls onResume to refresh.
     */
    private fun permissionsRequiredDialog(context: Context) {
        val dialog = AlertDialog.Builder(context).create()
        dialog.setTitle(
            context.getString(
                CometinR.string.permissions_required,
                checkMinimalPermissions(context)
            )
        )
        dialog.setMessage(context.getString(CometinR.string.permissions_required_desc))
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            context.getString(CometinR.string.grant_permissions)
        ) { _: DialogInterface?, _: Int ->
            returnsFromPermissionScreen = true
            grantPermissions()
        }
        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE, context.getString(CometinR.string.cancel)
        ) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
        // The button colours are set in the show listener because the dialog's buttons exist only
        // once it is shown.
        dialog.setOnShowListener { _: DialogInterface? ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
        }
        dialog.show()
        dialog.setOnDismissListener { _: DialogInterface? ->
            onResume()
        }
    }

    /**
     * Shows the warning card when any permission is missing and hides it otherwise. The tappable
     * inner card is looked up in the activity's view tree rather than in root; tapping it opens
     * the permission dialog and reloads the prefs. If the activity or that card is absent, no
     * handler is set.
     */
    private fun checkForPermissions(context: Context, root: View) {
        if (checkMinimalPermissions(context) > 0) {
            root.findViewById<View>(R.id.module_warning_card_include)
                .setVisibility(View.VISIBLE)
            val fullRootView = activity
            if (fullRootView != null) {
                val warningCardSub =
                    fullRootView.findViewById<MaterialCardView>(CometinR.id.module_warning_card_sub)
                if (warningCardSub != null) {
                    warningCardSub.setOnClickListener { _: View? ->
                        permissionsRequiredDialog(
                            context
                        )
                        loadPrefs(
                            context, root
                        )
                    }
                }
            }
        } else {
            root.findViewById<View>(R.id.module_warning_card_include)
                .setVisibility(View.GONE)
        }
    }

    /**
     * Callers treat the result as the number of missing permissions: 0 enables the listeners and
     * the fab and hides the warning, while any positive count does the opposite.
     */
    private fun checkMinimalPermissions(context: Context): Int {
        return 0
    }

    private fun grantPermissions() {
    }


    /**
     * Attaches fresh listeners to both seekbars on every loadPrefs. Each listener keeps its own
     * copy of the value, seeded from the prefs when it is attached, and updates that copy while
     * dragging. It writes to the prefs only when the touch ends, then redraws through loadPrefs,
     * which replaces these listeners again.
     */
    private fun setSeekbarListener(context: Context, root: View) {
        root.findViewById<AppCompatSeekBar>(R.id.module_seekbar_sensitivity).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                var sensitivity: Int = currentModulePreferences.sensitivity
                override fun onProgressChanged(
                    seekBar: SeekBar?, progress: Int, fromUser: Boolean
                ) {
                    sensitivity = progress
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                // A release below 2, e.g. at 0, stores 2; values from 2 up are stored unchanged.
                // The sensitivity title is refreshed only by the loadPrefs call that follows.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // Clamp to the minimum value
                    if (sensitivity < 2) {
                        sensitivity = 2
                    }

                    currentModulePreferences.sensitivity = sensitivity
                    loadPrefs(context, root)
                }

            })

        root.findViewById<AppCompatSeekBar>(R.id.module_seekbar_amountofshakesneeded).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                var amountOfShakesNeeded: Int = currentModulePreferences.amountOfShakesNeeded
                override fun onProgressChanged(
                    seekBar: SeekBar?, progress: Int, fromUser: Boolean
                ) {
                    // Unlike sensitivity, the shake-count title updates live while dragging, e.g.
                    // moving to 4 immediately shows the text for 4 shakes.
                    amountOfShakesNeeded = progress
                    root.findViewById<TextView>(R.id.module_title_amountofshakesneeded)
                        .setText(
                            context.resources.getString(
                                R.string.shakes_required_before_executing_action_,
                                amountOfShakesNeeded
                            )
                        )
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                }

                // A release at 0 stores 1, so at least one shake is required whenever the count is
                // set through this seekbar.
                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    // Clamp to the minimum value
                    if (amountOfShakesNeeded == 0) {
                        amountOfShakesNeeded = 1
                    }

                    currentModulePreferences.amountOfShakesNeeded = amountOfShakesNeeded
                    loadPrefs(context, root)
                }

            })
    }

    /**
     * Creates the ModulePrefs wrapper and opens the PREF_modules file in private mode; both must
     * exist before loadPrefs runs or the listener is registered.
     */
    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)

        modulePrefs = context.getSharedPreferences(
            context.getString(CometinR.string.PREF_modules), Context.MODE_PRIVATE
        )
    }


    // Reverse lookup to parse the action pref to its display name
    // And return it
    private fun actionReverseLookup(context: Context, actionPref: String?): String {
        // Finds the position of actionPref in LIST_ACTIONS_PREFS and returns the entry at the same
        // position in LIST_ACTIONS_NAMES, so both arrays must keep the same order and length. The
        // loop keeps the last match, e.g. a value at index 3 returns the fourth display name.
        val numOfActions = context.resources.getStringArray(R.array.LIST_ACTIONS_PREFS).size
        var indexOfEntry = -1

        for (i in 0 until numOfActions) {
            val actionPrefs = context.resources.getStringArray(R.array.LIST_ACTIONS_PREFS)
            if (actionPrefs[i] == actionPref) {
                indexOfEntry = i
            }
        }
        return resources.getStringArray(R.array.LIST_ACTIONS_NAMES)[indexOfEntry]
    }

    // List all apps
    private fun showApps(context: Context, fullrootView: View) {
        // Shows launcher apps by label. The package-name list is built separately but sorted the
        // same way, so the tapped position maps to the matching package, e.g. the third label maps
        // to the third package name. Choosing an app opens the activity picker for that package.
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.select_app))
        val arrayAdapter = listAllApps(context)
        val pkgName = listAllPackagenames(context)
        builder.setNegativeButton(context.resources.getString(CometinR.string.cancel)) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
        builder.setAdapter(arrayAdapter) { _: DialogInterface?, which: Int ->
            showActivities(
                context,
                fullrootView,
                pkgName.getItem(which)!!
            )
        }
        val dialog = builder.show()
        val neutralButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        neutralButton.setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
    }

    /**
     * Lists every activity class the package declares; picking one stores it as the activity to
     * launch. The neutral default_activity button instead stores an empty activity string with the
     * package. Both paths go through setAppLaunch, which redraws the screen.
     */
    private fun showActivities(context: Context, fullrootView: View, package_: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.select_activity))
        val arrayAdapter = listAllActivities(context, package_)
        builder.setNegativeButton(context.resources.getString(CometinR.string.cancel)) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
        builder.setNeutralButton(context.resources.getString(R.string.default_activity)) { dialogInterface: DialogInterface, _: Int ->
            setAppLaunch(
                context,
                "",
                package_,
                fullrootView
            )
            dialogInterface.dismiss()
        }
        builder.setAdapter(arrayAdapter) { _: DialogInterface?, which: Int ->
            setAppLaunch(
                context,
                arrayAdapter.getItem(which)!!,
                package_,
                fullrootView
            )
        }
        val dialog = builder.show()
        val neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
        neutralButton.setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
    }

    /**
     * Shows LIST_ACTIONS_NAMES and maps the chosen position back to the value at the same index in
     * LIST_ACTIONS_PREFS, e.g. position 2 stores the third pref value.
     */
    private fun showActionList(context: Context, fullrootView: View) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.select_action))
        val arrayAdapter = ArrayAdapter(
            context, R.layout.shakeactionsfragment_list, context.resources
                .getStringArray(R.array.LIST_ACTIONS_NAMES)
        )
        builder.setNegativeButton(context.resources.getString(CometinR.string.cancel)) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
        builder.setAdapter(arrayAdapter) { _: DialogInterface?, which: Int ->
            val selectedAction = context.resources.getStringArray(R.array.LIST_ACTIONS_PREFS)[which]
            setAction(context, selectedAction, fullrootView)
        }
        val dialog = builder.show()
        val neutralButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        neutralButton.setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
    }

    // Store the selected app (and optionally its activity) as the action to launch
    private fun setAppLaunch(
        context: Context, selectedActivity: String, selectedPackageName: String, fullrootView: View
    ) {
        // Stores three prefs: the action as app_ plus the app label read now from PackageManager,
        // e.g. app_Camera, and separately the activity and the package name. loadPrefs later shows
        // only the part after the first underscore.
        val pm = context.packageManager
        val applicationInfo = pm.getApplicationInfo(selectedPackageName, PackageManager.GET_META_DATA)
        val applicationName = pm.getApplicationLabel(applicationInfo)
        currentModulePreferences.setAction("app_$applicationName")
        currentModulePreferences.setActivity(selectedActivity)
        currentModulePreferences.setPackageName(selectedPackageName)
        loadPrefs(
            context, fullrootView
        )
    }

    /**
     * Saves the action first. If the value is in LIST_ACTIONS_PREFS and the matching entry of the
     * parallel LIST_ACTIONS_USE_ACCESSIBILITY int array is 1, it prompts for the accessibility
     * service. The prompt does not block, so loadPrefs redraws right away.
     */
    private fun setAction(context: Context, actionPrefName: String, fullrootView: View) {
        // Set the action
        currentModulePreferences.setAction(actionPrefName)

        // Check if the action requires accessibility permission, if so show dialogs stating that
        val actions = context.resources.getStringArray(R.array.LIST_ACTIONS_PREFS)
        if (actions.contains(actionPrefName)) {
            val requiresAccessibility =
                context.resources.getIntArray(R.array.LIST_ACTIONS_USE_ACCESSIBILITY)
            val indexOfAction =
                context.resources.getStringArray(R.array.LIST_ACTIONS_PREFS).indexOf(actionPrefName)
            if (requiresAccessibility[indexOfAction] == 1) {
                requiresAccessibilityDialog(context)
            }
        }

        loadPrefs(
            context, fullrootView
        )
    }

    /**
     * Prompts only when Permissions reports that this app is not an accessibility service; the
     * grant button opens the system accessibility settings screen.
     */
    private fun requiresAccessibilityDialog(context: Context) {
        if (!Permissions.amIAccessibilityService(context, false)) {
            val dialog = AlertDialog.Builder(context).create()
            dialog.setTitle(context.getString(R.string.accessibility_service_required))
            dialog.setMessage(context.getString(R.string.accessibility_required_desc))
            dialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                context.getString(CometinR.string.grant_permissions)
            ) { _: DialogInterface?, _: Int ->
                val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                startActivity(intent)
            }
            dialog.setButton(
                AlertDialog.BUTTON_NEGATIVE, context.getString(CometinR.string.cancel)
            ) { dialogInterface: DialogInterface, _: Int -> dialogInterface.dismiss() }
            dialog.setOnShowListener { _: DialogInterface? ->
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
            }
            dialog.show()
        }
    }

    /**
     * Builds an adapter of the fully qualified activity class names the package declares; if the
     * package cannot be found, the adapter stays empty.
     */
    private fun listAllActivities(context: Context, package_: String): ArrayAdapter<String> {
        val pm = context.packageManager
        val arrayAdapter = ArrayAdapter<String>(context, R.layout.shakeactionsfragment_list)
        try {
            val packageInfo = pm.getPackageInfo(package_, PackageManager.GET_ACTIVITIES)
            for (activityInfo in packageInfo.activities) {
                arrayAdapter.add(activityInfo.name)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return arrayAdapter
    }

    /**
     * Queries activities that handle MAIN with LAUNCHER, the apps a launcher would show, and sorts
     * them by application display name. listAllApps and listAllPackagenames each call this, and
     * their position-by-position pairing relies on both calls producing the same order.
     */
    private fun getpkgAppsList(context: Context): List<ResolveInfo> {
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val pkgAppsList = context.packageManager.queryIntentActivities(mainIntent, 0)
        val name = PackageItemInfo.DisplayNameComparator(context.packageManager)
        pkgAppsList.sortWith { obj: ResolveInfo?, another: ResolveInfo? -> name.compare(obj?.activityInfo?.applicationInfo, another?.activityInfo?.applicationInfo) }
        return pkgAppsList
    }

    /**
     * Builds an adapter of activity labels in the sorted launcher order; showApps pairs it by
     * position with listAllPackagenames.
     */
    private fun listAllApps(context: Context): ArrayAdapter<String> {
        val arrayAdapter = ArrayAdapter<String>(context, R.layout.shakeactionsfragment_list)
        val pkgAppsList = getpkgAppsList(context)
        for (activityInfo in pkgAppsList) {
            try {
                val appln = activityInfo.activityInfo.loadLabel(context.packageManager).toString()
                arrayAdapter.add(appln)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return arrayAdapter
    }

    /**
     * Builds an adapter of package names in the same order as listAllApps; showApps uses it to
     * turn the tapped label back into a package.
     */
    private fun listAllPackagenames(context: Context): ArrayAdapter<String> {
        val arrayAdapter = ArrayAdapter<String>(context, R.layout.shakeactionsfragment_list)
        val pkgAppsList = getpkgAppsList(context)
        for (activityInfo in pkgAppsList) {
            try {
                val appln = activityInfo.activityInfo.packageName
                arrayAdapter.add(appln)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return arrayAdapter
    }


}
