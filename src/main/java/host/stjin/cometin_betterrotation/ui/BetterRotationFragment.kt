/*
 * Builds the settings screen for a rotation module: it maps chips, switches and cards to
 * orientation codes in ModulePrefs, starts or stops the rotation and app-check services, and
 * repaints the views from the stored values. onCreateView registers the root views, creates the
 * preference objects and checks whether the module's services died. onResume then refreshes the
 * permission warning and, while the module is enabled, calls loadPrefs. loadPrefs always clears
 * the views, fills them from prefs and then reattaches the listeners, so user input never fires
 * while state is being written back. Input flows through onClick, chipClick or the switch
 * listeners into the toggle methods, which write prefs and call onResume or loadPrefs again. A
 * preference-change listener is registered in onResume and removed in onPause. Per-app orientation
 * is chosen through two dialogs that pair parallel adapters by row index.
 */
package host.stjin.cometin_betterrotation.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageItemInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListAdapter
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R as CometinR
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.ServiceTools.isMyServiceRunning
import host.stjin.cometin_betterrotation.R
import host.stjin.cometin_betterrotation._BOOT.Services.bootEnableModule
import host.stjin.cometin_betterrotation._BOOT.Services.enableModule
import host.stjin.cometin_betterrotation._BOOT.Services.startAppCheckServices
import host.stjin.cometin_betterrotation._BOOT.Services.startRotationControlService
import host.stjin.cometin_betterrotation._BOOT.Services.stopAndDisableModule
import host.stjin.cometin_betterrotation._BOOT.Services.stopRotationControlService
import host.stjin.cometin_betterrotation.prefs.ModulePrefs
import host.stjin.cometin_betterrotation.service.AppCheckServices
import host.stjin.cometin_betterrotation.service.RotationControlService
import host.stjin.cometin_betterrotation.utils.ServiceTools.hasUsageStatsPermission
import host.stjin.expandablecardview.ExpandableCardView

/**
 * Passes the module id to the base class, and the same id is later given to ModuleManager.
 * Implementing View.OnClickListener lets all four chips and both toggle cards share the single
 * onClick dispatcher.
 */
class BetterRotationFragment : BaseSplitFragment("cometin_betterrotation"), View.OnClickListener {

    /**
     * Assigned in setPrefs during onCreateView. Orientation codes stored here are 1 for full
     * rotation and 2, 3, 5, 6 for the forced orientations, as labelled in chipClick.
     */
    private lateinit var currentModulePreferences: ModulePrefs
    /**
     * Only used to register and unregister prefListener. It stays null until setPrefs runs, and
     * the safe calls skip it in that case.
     */
    private var modulePrefs: SharedPreferences? = null

    /**
     * Any change to a key in the module preference file reruns onResume, which re-reads prefs into
     * the views while the fragment is resumed.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        onResume()
    }


    /**
     * The order inside apply matters: the root views are handed to the base class first, and prefs
     * are created before checkIfModuleCouldBeDisabled. loadPrefs is not called here; the views are
     * first filled when onResume runs.
     */
    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.betterrotation_fragment, container, false).apply {
            // This contains a mix of event listeners and more.
            setValues(this)
            abstractInitViews(this)
            setPrefs(requireContext())
            checkIfModuleCouldBeDisabled(requireContext(), this)
            setAnnouncement(requireContext(), this)
        }


        return root
    }

    /**
     * Sets up the base-class chrome: insets, the changelog text, and the bottom sheet with its
     * bottom app bar, info view and version string.
     */
    private fun abstractInitViews(root: View) {
        setDefaultInsets()
        setChangelog(requireContext().resources.getString(R.string.module_changelog))
        initBottomSheet(requireContext(), root, root.findViewById(R.id.module_BottomAppBar), root.findViewById(R.id.module_BottomAppBar_ModuleInfo), "1.1.2")
    }

    /**
     * Must run before the other setup steps, because they and the later lifecycle methods work
     * with the views handed to the base class here.
     */
    private fun setValues(root: View) {
        setRootView(root)
        setParentView(root.findViewById(R.id.fragment_module_CL))
    }


    /**
     * Attaches listeners only when checkMinimalPermissions returns 0. Otherwise the listeners that
     * clearPrefs removed stay detached, so the switches do nothing. Each feature has two controls,
     * a card switch and a standalone switch, and both route to the same toggle.
     */
    private fun setSwitchListeners(context: Context, root: View) {
        // Set all the listeners
        if (checkMinimalPermissions(context) == 0) {
            root.findViewById<ExpandableCardView>(R.id.module_card_fullorientation).setSwitchEnabled(true)
            root.findViewById<ExpandableCardView>(R.id.module_card_fullorientation).setOnSwitchChangeListener { view, isChecked ->
                if (view?.isPressed!!) {
                    toggleFullRotation(context, isChecked)
                }
            }

            root.findViewById<SwitchMaterial>(R.id.module_fullorientationEnableSwitch).isEnabled = true
            root.findViewById<SwitchMaterial>(R.id.module_fullorientationEnableSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    toggleFullRotation(context, isChecked)
                }
            }

            root.findViewById<ExpandableCardView>(R.id.module_card_change_native_orientation).setSwitchEnabled(true)
            root.findViewById<ExpandableCardView>(R.id.module_card_change_native_orientation).setOnSwitchChangeListener { view, isChecked ->
                if (view?.isPressed!!) {
                    toggleNativeRotation(isChecked)
                }
            }

            root.findViewById<SwitchMaterial>(R.id.module_change_native_orientationEnableSwitch).isEnabled = true
            root.findViewById<SwitchMaterial>(R.id.module_change_native_orientationEnableSwitch).setOnCheckedChangeListener { buttonView, isChecked ->
                if (buttonView.isPressed) {
                    toggleNativeRotation(isChecked)
                }
            }
        }
    }

    /**
     * Without an override, the current orientation decides the action. For example, with
     * orientation 5 from the landscape chip, a card tap sets 1, restarts the rotation service and
     * starts the app-check service. With orientation already 1, the same tap only stops the
     * rotation service and leaves the stored code at 1. An explicit true or false from a switch
     * skips that check.
     */
    private fun toggleFullRotation(context: Context, overrideValue: Boolean? = null) {
        if (overrideValue != null) {
            if (overrideValue) {
                currentModulePreferences.orientation = 1
                startRotationControlService(context, "restart")
                startAppCheckServices(context)
                onResume()
            } else {
                stopRotationControlService(context)
            }
        } else {
            if (currentModulePreferences.orientation != 1) {
                currentModulePreferences.orientation = 1
                startRotationControlService(context, "restart")
                startAppCheckServices(context)
                onResume()
            } else {
                stopRotationControlService(context)
            }

        }
    }

    /**
     * Only flips or sets the stored boolean and calls onResume to repaint. No service is started
     * or stopped here.
     */
    private fun toggleNativeRotation(overrideValue: Boolean? = null) {
        if (overrideValue != null) {
            if (overrideValue) {
                currentModulePreferences.changeNativeOrientation = true
                onResume()
            } else {
                currentModulePreferences.changeNativeOrientation = false
                onResume()
            }
        } else {
            if (currentModulePreferences.changeNativeOrientation) {
                currentModulePreferences.changeNativeOrientation = false
                onResume()
            } else {
                currentModulePreferences.changeNativeOrientation = true
                onResume()
            }
        }
    }


    /**
     * Called at the end of every loadPrefs. With all permissions granted, the seven views route to
     * onClick; with any missing, their listeners are set to null so taps do nothing.
     */
    private fun setOnClickListener(context: Context, root: View) {
        // Set all the onClick events for views
        if (checkMinimalPermissions(context) == 0) {
            root.findViewById<Chip>(R.id.module_forceorientation_chip_portrait).setOnClickListener(this)
            root.findViewById<Chip>(R.id.module_forceorientation_chip_portraitreversed).setOnClickListener(this)
            root.findViewById<Chip>(R.id.module_forceorientation_chip_landscape).setOnClickListener(this)
            root.findViewById<Chip>(R.id.module_forceorientation_chip_landscapereversed).setOnClickListener(this)
            root.findViewById<MaterialButton>(R.id.module_card_betterrotation_app_preferences_button).setOnClickListener(this)
            root.findViewById<MaterialCardView>(R.id.module_fullorientationEnableCard).setOnClickListener(this)
            root.findViewById<MaterialCardView>(R.id.module_change_native_orientationEnableCard).setOnClickListener(this)
        } else {
            root.findViewById<Chip>(R.id.module_forceorientation_chip_portrait).setOnClickListener(null)
            root.findViewById<Chip>(R.id.module_forceorientation_chip_portraitreversed).setOnClickListener(null)
            root.findViewById<Chip>(R.id.module_forceorientation_chip_landscape).setOnClickListener(null)
            root.findViewById<Chip>(R.id.module_forceorientation_chip_landscapereversed).setOnClickListener(null)
            root.findViewById<MaterialButton>(R.id.module_card_betterrotation_app_preferences_button).setOnClickListener(null)
            root.findViewById<MaterialCardView>(R.id.module_fullorientationEnableCard).setOnClickListener(null)
            root.findViewById<MaterialCardView>(R.id.module_change_native_orientationEnableCard).setOnClickListener(null)

        }

    }

    /**
     * Unchecks every chip and switch and detaches both switch listeners before loadPrefs writes
     * real values. Detaching first stops setSwitch and isChecked from firing toggleFullRotation or
     * toggleNativeRotation.
     */
    private fun clearPrefs(root: View) {
        // Set all the prefs to default values before loading the prefs from sharedPref
        root.findViewById<Chip>(R.id.module_forceorientation_chip_portrait).isChecked = false
        root.findViewById<Chip>(R.id.module_forceorientation_chip_portraitreversed).isChecked = false
        root.findViewById<Chip>(R.id.module_forceorientation_chip_landscape).isChecked = false
        root.findViewById<Chip>(R.id.module_forceorientation_chip_landscapereversed).isChecked = false
        root.findViewById<SwitchMaterial>(R.id.module_fullorientationEnableSwitch).isChecked = false
        root.findViewById<ExpandableCardView>(R.id.module_card_fullorientation).setSwitch(false)

        root.findViewById<SwitchMaterial>(R.id.module_fullorientationEnableSwitch).setOnCheckedChangeListener(null)
        root.findViewById<ExpandableCardView>(R.id.module_card_fullorientation).removeOnSwitchChangeListener()

        root.findViewById<SwitchMaterial>(R.id.module_change_native_orientationEnableSwitch).isChecked = false
        root.findViewById<ExpandableCardView>(R.id.module_card_change_native_orientation).setSwitch(false)

        root.findViewById<SwitchMaterial>(R.id.module_change_native_orientationEnableSwitch).setOnCheckedChangeListener(null)
        root.findViewById<ExpandableCardView>(R.id.module_card_change_native_orientation).removeOnSwitchChangeListener()
    }

    /**
     * When any permission is missing, the views stay in their cleared state and setOnClickListener
     * and setSwitchListeners leave everything detached.
     */
    private fun loadPrefs(context: Context, root: View) {
        clearPrefs(root)

        // Load the module prefs back into UI
        if (checkMinimalPermissions(context) == 0) {

            // enable App Preferences Cardview when usagestats permission is granted
            if (hasUsageStatsPermission(context)) {
                // Dimming is only visual. The button stays clickable and, without usage access,
                // shows the permission dialog instead of the app list.
                root.findViewById<MaterialCardView>(R.id.module_card_betterrotation_app_preferences).alpha = 1f
            } else {
                root.findViewById<MaterialCardView>(R.id.module_card_betterrotation_app_preferences).alpha = 0.5f
            }

            // Get the orientation mode
            val orientationMode = currentModulePreferences.orientation


            // The background reveal reflects the on state of each feature: orientation code 1 for
            // full rotation and the stored boolean for native orientation.
            revealingCircleAnimationOnView(context, root.findViewById(R.id.module_fullorientationEnableCard_background_color), root.findViewById(R.id.module_fullorientationEnableText), orientationMode == 1)

            revealingCircleAnimationOnView(context, root.findViewById(R.id.module_change_native_orientationEnableCard_background_color), root.findViewById(R.id.module_change_native_orientationEnableText), currentModulePreferences.changeNativeOrientation)
            // The switch used to change default orientation
            root.findViewById<SwitchMaterial>(R.id.module_change_native_orientationEnableSwitch).isChecked = currentModulePreferences.changeNativeOrientation
            root.findViewById<ExpandableCardView>(R.id.module_card_change_native_orientation).setSwitch(currentModulePreferences.changeNativeOrientation)


            // Code 1 turns on both full-rotation controls and leaves every chip unchecked. Any
            // code other than 1, 2, 3, 5 or 6 (for example 4) matches no when branch, so nothing
            // is checked.
            if (orientationMode == 1) {
                // The switch used to change full rotation
                root.findViewById<SwitchMaterial>(R.id.module_fullorientationEnableSwitch).isChecked = true
                root.findViewById<ExpandableCardView>(R.id.module_card_fullorientation).setSwitch(true)
            } else {
                // All the chips
                when (orientationMode) {
                    2 -> root.findViewById<Chip>(R.id.module_forceorientation_chip_portrait).isChecked = true // Portrait (Normal)
                    3 -> root.findViewById<Chip>(R.id.module_forceorientation_chip_portraitreversed).isChecked = true // Portrait reversed (Upside down)
                    5 -> root.findViewById<Chip>(R.id.module_forceorientation_chip_landscape).isChecked = true // Landscape
                    6 -> root.findViewById<Chip>(R.id.module_forceorientation_chip_landscapereversed).isChecked = true // Landscape reversed
                }
            }


        }

        // Reset all the listeners. Must be done here because loadPrefs gets called by onResume
        setOnClickListener(context, root)
        // setSwitchListeners must go after the setValue event, or the setValue event could trigger the Listener!
        setSwitchListeners(context, root)

    }


    /**
     * Chip taps reach loadPrefs twice, once inside chipClick and again at the end of this method.
     * Card taps call the toggle methods with no override, so the stored value decides the action.
     * The final loadPrefs repaints and reattaches listeners for every branch.
     */
    override fun onClick(v: View) {
        val context = requireContext()

        // Toggle the clicked element
        when (v.id) {
            R.id.module_forceorientation_chip_portrait -> chipClick(v.id)
            R.id.module_forceorientation_chip_portraitreversed -> chipClick(v.id)
            R.id.module_forceorientation_chip_landscape -> chipClick(v.id)
            R.id.module_forceorientation_chip_landscapereversed -> chipClick(v.id)

            R.id.module_card_betterrotation_app_preferences_button -> {
                // App Preferences Button
                if (!hasUsageStatsPermission(context)) {
                    // Dialog explaining user why permission is needed
                    usagePermissionsRequiredDialog(context)
                } else {
                    // Show the AppPreferences menu
                    showApps(context)
                }
            }

            // Full rotation on clicks
            R.id.module_fullorientationEnableCard -> toggleFullRotation(context)

            // Change native orientation on click
            R.id.module_change_native_orientationEnableCard -> toggleNativeRotation()
        }


        // Update prefs and enable or disable listeners
        loadPrefs(context, rootView)
    }

    /**
     * Maps each chip to its orientation code, then restarts both services so they pick up the new
     * value. An id outside the four chips leaves the orientation unchanged, but the services are
     * still restarted.
     */
    private fun chipClick(@IdRes chip: Int) {
        val context = requireContext()

        // All the chips
        when (chip) {
            R.id.module_forceorientation_chip_portrait -> currentModulePreferences.orientation = 2 // Portrait (Normal)
            R.id.module_forceorientation_chip_portraitreversed -> currentModulePreferences.orientation = 3 // Portrait reversed (Upside down)
            R.id.module_forceorientation_chip_landscape -> currentModulePreferences.orientation = 5 // Landscape
            R.id.module_forceorientation_chip_landscapereversed -> currentModulePreferences.orientation = 6 // Landscape reversed
        }

        // Restart the service so we can read the new preference
        startRotationControlService(context, "restart")
        startAppCheckServices(context)
        // Load the prefs again
        loadPrefs(context, rootView)
    }


    /**
     * Unregistering here stops preference writes made while the fragment is paused from calling
     * onResume.
     */
    override fun onPause() {
        super.onPause()
        modulePrefs?.unregisterOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * Also called directly by the toggle methods and by prefListener, so every step here must
     * tolerate repeated runs. While the module is disabled, loadPrefs is skipped and the views
     * keep their previous state.
     */
    override fun onResume() {
        super.onResume()

        val context = requireContext()
        setMainUIElements(context, rootView.findViewById<NestedScrollView>(R.id.module_content_root_NSV))
        checkForPermissions(context, rootView)
        // Load the preferences. Must be done here because otherwise the prefs wont update when returning from permissionscreen

        if (ModuleManager.getModuleStatus(requireContext(), "cometin_betterrotation")) {
            // The disabled-module dialog belongs to the base class and may never have been
            // created, so it is only dismissed after its initialization is confirmed.
            if (isModuleDisabledDialogInitialized()) {
                moduleDisabledDialog.dismiss()
            }
            // Load UI Preferences
            loadPrefs(context, rootView)
        }

        // The flag is set by the permission dialog's grant button and consumed once here, so the
        // service-alive check reruns only after a return from settings.
        if (returnsFromPermissionScreen) {
            // If fragment only resumes because user pressed back button from permissions screen, also check for module disable.
            checkIfModuleCouldBeDisabled(context, rootView)
            returnsFromPermissionScreen = false
        }

        // Registered at the end, after this pass's refresh, and removed again in onPause.
        modulePrefs?.registerOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * When the module is marked enabled but neither RotationControlService nor AppCheckServices is
     * running, it disables the module and offers an enable action in a snackbar. bootEnableModule
     * runs only when enableModule returns true.
     */
    private fun checkIfModuleCouldBeDisabled(context: Context, root: View) {
        if (!isMyServiceRunning(context, RotationControlService::class.java) && !isMyServiceRunning(context, AppCheckServices::class.java) && ModuleManager.getModuleStatus(context, "cometin_betterrotation")) {
            stopAndDisableModule(context, false)
            snackbar = Snackbar.make(root, context.getString(CometinR.string.module_disabled_crashed), Snackbar.LENGTH_LONG).setAction(context.getString(CometinR.string.enable)) {
                if (enableModule(activity, context)) {
                    bootEnableModule(context)
                }
            }
            snackbar!!.show()
        }


    }

    /**
     * Hands the title and description strings to the base class's announcement handling.
     */
    private fun setAnnouncement(context: Context, root: View) {
        // Add an announcement dialog bundled to this Module!
        addAnnouncement(context, root, context.resources.getString(R.string.improve_your_rotation_experience),
                context.resources.getString(R.string.improve_your_rotation_experience_desc))
    }


    /**
     * The title is formatted with the current missing-permission count, from 0 to 2. The grant
     * button sets returnsFromPermissionScreen before leaving, so the next onResume rechecks
     * whether the module should be disabled.
     */
    private fun permissionsRequiredDialog(context: Context) {
        // Add an alert dialog to redirect the user to the permissions screen when permissions aren't granted yet
        AlertDialog.Builder(context).create().apply {
            setTitle(context.getString(CometinR.string.permissions_required, checkMinimalPermissions(context)))
            setMessage(context.getString(CometinR.string.permissions_required_desc))
            setButton(AlertDialog.BUTTON_POSITIVE, context.getString(CometinR.string.grant_permissions)) { _: DialogInterface, _: Int ->
                // Redirect the user to the permission page
                returnsFromPermissionScreen = true
                grantPermissions(context)
            }

            setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(CometinR.string.cancel)) { i: DialogInterface, _: Int ->
                // Close the dialog
                i.dismiss()
            }

            // Show the positive button in the accent color and the cancel button in grey
            this.setOnShowListener {
                this.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
                this.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
            }

            // Finally, show the dialog.
        }.show()

    }


    /**
     * The title count is fixed at 1 because only usage access is requested. After returning from
     * settings, onResume calls loadPrefs again, which updates the alpha of the app-preferences
     * card.
     */
    private fun usagePermissionsRequiredDialog(context: Context) {
        // Add an alert dialog to redirect the user to the usage access settings screen
        AlertDialog.Builder(context).create().apply {
            setTitle(context.getString(CometinR.string.permissions_required, 1))
            setMessage(context.getString(R.string.almost_there_usage_permissions))
            setButton(AlertDialog.BUTTON_POSITIVE, context.getString(CometinR.string.grant_permissions)) { _: DialogInterface, _: Int ->
                // Redirect the user to the permission page
                startActivityForResult(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 0)
            }

            setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(CometinR.string.cancel)) { i: DialogInterface, _: Int ->
                // Close the dialog
                i.dismiss()
            }

            // Show the positive button in the accent color and the cancel button in grey
            this.setOnShowListener {
                this.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
                this.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
            }

            // Finally, show the dialog.
        }.show()

    }

    /**
     * Each missing permission opens its own settings screen. When both are missing, the two
     * activities are started back to back, with the write-settings screen last. The "package:" URI
     * targets this app's own entry in each screen.
     */
    private fun grantPermissions(context: Context) {
        // Redirect to the settings page for overlay and modify settings, for each permission that is still missing.
        if (!Settings.canDrawOverlays(context)) {
            // Opens permission page for Drawing on top of apps
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }

        if (!Settings.System.canWrite(context)) {
            // Opens permission page for modifying system settings
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:" + context.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    /**
     * The warning card is shown whenever at least one permission is missing. Its click handler
     * shows the dialog and immediately runs loadPrefs, which still sees the permissions as missing
     * at that moment.
     */
    private fun checkForPermissions(context: Context, root: View) {
        if (checkMinimalPermissions(context) > 0) {
            root.findViewById<View>(R.id.module_warning_card_include).visibility = View.VISIBLE
            activity?.findViewById<MaterialCardView>(CometinR.id.module_warning_card_sub)?.setOnClickListener {
                permissionsRequiredDialog(context)
                loadPrefs(context, root)

            }
        } else {
            root.findViewById<View>(R.id.module_warning_card_include).visibility = View.GONE
        }
    }

    /**
     * Returns 0, 1 or 2. Zero is the gate used throughout the class to enable listeners and fill
     * the views.
     */
    private fun checkMinimalPermissions(context: Context): Int {
        // Here you can scan for any minimal permissions you need for your module and count them up. The return code will be added to the header warning
        var requiredPermissions = 0
        if (!Settings.canDrawOverlays(context)) {
            requiredPermissions += 1
        }

        if (!Settings.System.canWrite(context)) {
            requiredPermissions += 1
        }

        return requiredPermissions
    }

    /**
     * currentModulePreferences holds the module values, and modulePrefs is the raw preference file
     * used for change notifications.
     */
    private fun setPrefs(context: Context) {
        // Set the preferences. Can be just executed from within onCreate
        currentModulePreferences = ModulePrefs(context)
        modulePrefs = context.getSharedPreferences(context.getString(CometinR.string.PREF_modules), Context.MODE_PRIVATE)

    }


    /**
     * The labels and package names come from two separate getpkgAppsList calls that use the same
     * query and sort. The tapped row index from the label adapter is used to read the package
     * adapter, so both lists must keep the same length and order.
     */
    private fun showApps(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.select_app))

        // add a list
        val adapter = listAllApps(context)
        val listPackagesNames = listAllPackagenames(context)
        builder.setNegativeButton(context.resources.getString(CometinR.string.cancel)) { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }
        builder.setAdapter(adapter) { _: DialogInterface?, which: Int ->
            val selectedPackage = listPackagesNames.getItem(which)!!
            showOrientationOptions(context, selectedPackage)
        }

        // create and show the alert dialog
        builder.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
    }

    /**
     * Rows map by index from the label adapter to the int adapter. For example, tapping row 3,
     * "Landscape", gives which 3 and stores 5. The neutral button stores -1 for the package. Each
     * choice starts the app-check service again.
     */
    private fun showOrientationOptions(context: Context, packageName: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.select_orientation))
        val adapter = getOrientationOptions(context, packageName)
        val adapterInt = getOrientationOptionsInt(context)
        builder.setNegativeButton(context.resources.getString(CometinR.string.cancel)) { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }
        builder.setNeutralButton(context.resources.getString(R.string.default_orientation)) { dialogInterface: DialogInterface, _: Int ->
            currentModulePreferences.setOrientationForPackage(packageName, -1)
            startAppCheckServices(context)
            dialogInterface.dismiss()
        }
        builder.setAdapter(adapter) { _: DialogInterface?, which: Int ->
            val selectedOrientation = adapterInt.getItem(which)!!
            currentModulePreferences.setOrientationForPackage(packageName, selectedOrientation)
            startAppCheckServices(context)
        }

        // create and show the alert dialog
        builder.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
    }


    /**
     * This order, 1, 2, 3, 5, 6, must match the row order of getOrientationOptions, because
     * showOrientationOptions reads both adapters with the same index.
     */
    private fun getOrientationOptionsInt(context: Context): ArrayAdapter<Int> {
        val arrayAdapter = ArrayAdapter<Int>(context, android.R.layout.simple_list_item_1)
        arrayAdapter.add(1)
        arrayAdapter.add(2)
        arrayAdapter.add(3)
        arrayAdapter.add(5)
        arrayAdapter.add(6)
        return arrayAdapter
    }


    /**
     * Each row gets the "current" string appended when the package's stored mode equals that row's
     * code. Otherwise the suffix is empty and only the trailing space is added. For example, a
     * package stored as 3 marks only the "portrait reversed" row.
     */
    private fun getOrientationOptions(context: Context, packageName: String): ListAdapter {
        val arrayAdapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)

        val fullOrientationIsCurrentOrientation = if (currentModulePreferences.getOrientationModeForPackage(packageName, null) == 1) context.resources.getString(R.string.current) else ""
        val portraitIsCurrentOrientation = if (currentModulePreferences.getOrientationModeForPackage(packageName, null) == 2) context.resources.getString(R.string.current) else ""
        val portraitReversedIsCurrentOrientation = if (currentModulePreferences.getOrientationModeForPackage(packageName, null) == 3) context.resources.getString(R.string.current) else ""
        val landscapeIsCurrentOrientation = if (currentModulePreferences.getOrientationModeForPackage(packageName, null) == 5) context.resources.getString(R.string.current) else ""
        val landscapeReversedIsCurrentOrientation = if (currentModulePreferences.getOrientationModeForPackage(packageName, null) == 6) context.resources.getString(R.string.current) else ""


        arrayAdapter.add(context.resources.getString(R.string.full_orientation) + " " + fullOrientationIsCurrentOrientation)
        arrayAdapter.add(context.resources.getString(R.string.portrait) + " " + portraitIsCurrentOrientation)
        arrayAdapter.add(context.resources.getString(R.string.portrait_reversed) + " " + portraitReversedIsCurrentOrientation)
        arrayAdapter.add(context.resources.getString(R.string.landscape) + " " + landscapeIsCurrentOrientation)
        arrayAdapter.add(context.resources.getString(R.string.landscape_reversed) + " " + landscapeReversedIsCurrentOrientation)
        return arrayAdapter
    }

    /**
     * Lists activities that match MAIN with the LAUNCHER category and sorts them by the display
     * name of their application, not the activity label. An app with several launcher activities
     * yields several entries.
     */
    private fun getpkgAppsList(context: Context): List<ResolveInfo> {
        //get a list of launchable apps, sorted by display name.
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)

        val pkgAppsList = context.packageManager.queryIntentActivities(mainIntent, 0)
        val comparator = PackageItemInfo.DisplayNameComparator(context.packageManager)
        pkgAppsList.sortWith { a, b ->
            val aPackageItemInfo = a?.activityInfo?.applicationInfo
            val bPackageItemInfo = b?.activityInfo?.applicationInfo
            comparator.compare(aPackageItemInfo, bPackageItemInfo)
        }
        return pkgAppsList
    }

    /**
     * Adds one row per launcher activity using the activity label, in the sorted order from
     * getpkgAppsList.
     */
    private fun listAllApps(context: Context): ArrayAdapter<String> {
        val arrayAdapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)

        val pkgAppsList = getpkgAppsList(context)
        //Loop through the list of launcher activities
        for (app in pkgAppsList) {
            // Get the current app name
            try {
                arrayAdapter.add(app.activityInfo.loadLabel(context.packageManager).toString())
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return arrayAdapter
    }


    /**
     * Adds one package name per launcher activity, so a package can appear more than once. Index i
     * here matches row i of listAllApps.
     */
    private fun listAllPackagenames(context: Context): ArrayAdapter<String> {
        val arrayAdapter = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)

        val pkgAppsList = getpkgAppsList(context)
        //Loop through the list of launcher activities
        for (app in pkgAppsList) {
            // Get the current package name
            try {
                arrayAdapter.add(app.activityInfo.packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        return arrayAdapter
    }
}
