/*
 * Drives the settings screen of a flip-to-silence module: it shows whether vibrate-on-flip is on
 * and which detection method (simple or smart) is picked, and writes user changes back through
 * ModulePrefs. Every change and every resume leads to loadPrefs, which clears all listeners and
 * checked states, copies the stored values onto the views, then re-attaches listeners only while
 * the Do Not Disturb permission is granted. A shared-preference listener, registered in onResume
 * and removed in onPause, refreshes the screen when stored values change elsewhere. If the module
 * is marked enabled but its service is not running, the module is stopped and a snackbar offers to
 * enable it again.
 */
package host.stjin.cometin_fliptoshhh.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin_fliptoshhh.R
import host.stjin.cometin_fliptoshhh._BOOT.Services
import host.stjin.cometin_fliptoshhh.prefs.ModulePrefs
import host.stjin.cometin_fliptoshhh.service.FlipToShhhService
import host.stjin.cometin_fliptoshhh.utils.ServiceTools
import host.stjin.expandablecardview.ExpandableCardView
import host.stjin.cometin.R as CometinR
import host.stjin.cometin.utils.ServiceTools as CometinServiceTools

/**
 * MODULE_PACKAGE_NAME is handed to the base fragment and is also the key used with ModuleManager
 * for this module's enabled status.
 */
class FlipToShhhFragment : BaseSplitFragment(MODULE_PACKAGE_NAME), View.OnClickListener {

    /**
     * Typed wrapper for reading and writing the vibrate flag and detection method; assigned in
     * setPrefs during onCreateView, so it must not be read before then.
     */
    private lateinit var currentModulePreferences: ModulePrefs
    /**
     * Raw preference file that only serves to register and unregister prefListener; it stays null
     * until setPrefs runs, hence the safe calls in onPause and onResume.
     */
    private var modulePrefs: SharedPreferences? = null

    /**
     * Any key change in that file re-runs onResume, which rebuilds the whole UI rather than
     * updating one view.
     */
    private val prefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> onResume() }

    /**
     * The order matters: rootView must be set before anything uses it, and
     * currentModulePreferences must exist before checkIfModuleCouldBeDisabled can lead into toggle
     * logic.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fliptoshhh_fragment, container, false)
        setValues(root)
        abstractInitViews(root)
        setPrefs(requireContext())
        checkIfModuleCouldBeDisabled(requireContext(), root)
        setAnnouncement(requireContext(), root)
        return root
    }

    private fun abstractInitViews(root: View) {
        setDefaultInsets()

        /* Set changelog */
        setChangelog(requireContext().resources.getString(R.string.module_changelog))

        initBottomSheet(requireContext(), root, root.findViewById(R.id.module_BottomAppBar), root.findViewById(R.id.module_BottomAppBar_ModuleInfo), "1.0.1")
    }


    /**
     * rootView and parentView are base-class fields; onClick and onResume read rootView, so this
     * must run first.
     */
    private fun setValues(root: View) {
        rootView = root
        parentView = root.findViewById(R.id.fragment_module_CL)
    }


    /**
     * Sets listeners for the switches
     */
    private fun setSwitchListeners(context: Context, root: View) {
        /* Check for permissions */
        if (checkMinimalPermissions(context) == 0) {
            // The card switch is enabled only here, after clearPrefs has disabled it, so without
            // the permission it stays greyed out.
            root.findViewById<ExpandableCardView>(R.id.module_card_fliptoshhh_vibrate).setSwitchEnabled(true)
            root.findViewById<ExpandableCardView>(R.id.module_card_fliptoshhh_vibrate).setOnSwitchChangeListener {
                    compoundButton, b ->
                if (compoundButton?.isPressed!!) {
                    // The isPressed check ensures only a real touch toggles the value, so the
                    // programmatic setSwitch in loadPrefs does not write it back.
                    toggleVibrateOnFlip(context, b, root)
                    onResume()
                }
            }

            // Mirrors the card switch with the same isPressed guard, so either control changes the
            // same vibrate flag.
            root.findViewById<SwitchMaterial>(R.id.modulefliptoshhh_CardText_vibrate_switch).isEnabled = true
            root.findViewById<SwitchMaterial>(R.id.modulefliptoshhh_CardText_vibrate_switch).setOnCheckedChangeListener { compoundButton, b ->
                if (compoundButton.isPressed) {
                    toggleVibrateOnFlip(context, b, root)
                    onResume()
                }
            }
        }
    }

    /**
     * Toggles the vibrate on flip feature, or sets it to overrideValue when given
     */
    private fun toggleVibrateOnFlip(context: Context, overrideValue: Boolean? = null, root: View) {
        // With a value given the flag is set to it; with null it is flipped, e.g. vibrate true and
        // null input becomes false.
        if (overrideValue != null) {
            if (overrideValue) {
                currentModulePreferences.vibrate = true
            } else {
                currentModulePreferences.vibrate = false
                checkIfModuleCouldBeDisabled(context, root)
            }
        } else {
            // Whenever vibrate ends up false, the running-service check is repeated, which may
            // disable the module and show the snackbar.
            if (!currentModulePreferences.vibrate) {
                currentModulePreferences.vibrate = true
            } else {
                currentModulePreferences.vibrate = false
                checkIfModuleCouldBeDisabled(context, root)
            }
        }
    }

    /**
     * Sets onClick listeners
     */
    private fun setOnClickListener(context: Context, root: View) {
        /* Check for permissions and set onclicklisteners */
        if (checkMinimalPermissions(context) == 0) {
            // All three views share onClick; without the permission their handlers are removed so
            // taps do nothing.
            root.findViewById<MaterialCardView>(R.id.modulefliptoshhh_CardText_vibrate_card).setOnClickListener(this)
            root.findViewById<Chip>(R.id.module_detectionmethod_chip_smart).setOnClickListener(this)
            root.findViewById<Chip>(R.id.module_detectionmethod_chip_simple).setOnClickListener(this)
        } else {
            root.findViewById<MaterialCardView>(R.id.modulefliptoshhh_CardText_vibrate_card).setOnClickListener(null)
            root.findViewById<Chip>(R.id.module_detectionmethod_chip_smart).setOnClickListener(null)
            root.findViewById<Chip>(R.id.module_detectionmethod_chip_simple).setOnClickListener(null)
        }
    }


    /**
     * Clears all set listeners
     */
    private fun clearPrefs(root: View) {
        // Detaching listeners before loadPrefs changes checked states keeps those changes from
        // firing handlers; unchecking both chips leaves only the stored method checked.
        root.findViewById<ExpandableCardView>(R.id.module_card_fliptoshhh_vibrate).removeOnSwitchChangeListener()
        root.findViewById<ExpandableCardView>(R.id.module_card_fliptoshhh_vibrate).setSwitchEnabled(false)
        root.findViewById<SwitchMaterial>(R.id.modulefliptoshhh_CardText_vibrate_switch).setOnCheckedChangeListener(null)
        root.findViewById<SwitchMaterial>(R.id.modulefliptoshhh_CardText_vibrate_switch).isEnabled = false
        root.findViewById<Chip>(R.id.module_detectionmethod_chip_smart).isChecked = false
        root.findViewById<Chip>(R.id.module_detectionmethod_chip_simple).isChecked = false
    }

    /**
     * Sets the savedPreferences
     */
    private fun loadPrefs(context: Context, root: View) {
        // Clearing first means the views show exactly the stored values, and listeners come back
        // only through the permission checks at the end.
        clearPrefs(root)
        /* Vibrate on Flip */
        root.findViewById<SwitchMaterial>(R.id.modulefliptoshhh_CardText_vibrate_switch).isChecked = currentModulePreferences.vibrate
        root.findViewById<ExpandableCardView>(R.id.module_card_fliptoshhh_vibrate).setSwitch(currentModulePreferences.vibrate)
        // Animates the card background to match the vibrate state.
        revealingCircleAnimationOnView(
            context,
            root.findViewById(R.id.modulefliptoshhh_CardText_vibrate_card_background_color),
            root.findViewById(R.id.modulefliptoshhh_CardText_vibrate_text),
            currentModulePreferences.vibrate
        )

        /* Detection Method */
        when (currentModulePreferences.detectionMethod) {
            // The stored value is compared with enum ordinals; a value matching neither leaves
            // both chips unchecked.
            ModulePrefs.DetectionMethod.SIMPLE.ordinal -> root.findViewById<Chip>(R.id.module_detectionmethod_chip_simple).isChecked = true
            ModulePrefs.DetectionMethod.SMART.ordinal -> root.findViewById<Chip>(R.id.module_detectionmethod_chip_smart).isChecked = true
        }
        /* Set onClickListeners */
        setOnClickListener(context, root)
        /* Set OnSwitchChangeListeners */
        setSwitchListeners(context, root)
    }

    /**
     * onClick, Triggers the view to toggle the switch value
     */
    override fun onClick(view: View) {
        // Chip taps store the new method, a card tap flips vibrate; then the views are refreshed
        // from the preferences.
        val context = requireContext()
        when (view.id) {
            R.id.module_detectionmethod_chip_simple -> chipClick(view.id)
            R.id.module_detectionmethod_chip_smart -> chipClick(view.id)

            R.id.modulefliptoshhh_CardText_vibrate_card -> toggleVibrateOnFlip(context, root = rootView)
        }
        loadPrefs(context, rootView)
    }

    /**
     * Writes the ordinal of the chosen enum value, e.g. SIMPLE.ordinal for the simple chip, which
     * loadPrefs reads back to pick the chip to check.
     */
    private fun chipClick(viewId: Int) {
        val context = requireContext()
        when (viewId) {
            R.id.module_detectionmethod_chip_simple -> currentModulePreferences.detectionMethod = ModulePrefs.DetectionMethod.SIMPLE.ordinal
            R.id.module_detectionmethod_chip_smart -> currentModulePreferences.detectionMethod = ModulePrefs.DetectionMethod.SMART.ordinal
        }
        loadPrefs(context, rootView)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here pairs with the register at the end of onResume, so no refresh runs
        // while the fragment is paused.
        modulePrefs?.unregisterOnSharedPreferenceChangeListener(prefListener)
    }


    /**
     * Refreshes the module UI
     */
    override fun onResume() {
        super.onResume()
        /* Update the UI */
        setMainUIElements(requireContext(), rootView.findViewById<NestedScrollView>(R.id.module_content_root_NSV))

        // Updates the warning card before prefs load, so its click handler matches the current
        // permission state.
        checkForPermissions(requireContext(), rootView)

        /* Set onClickListeners */
        if (ModuleManager.getModuleStatus(requireContext(), MODULE_PACKAGE_NAME)) {
            // The disabled dialog is dismissed only once it has been created, and prefs are loaded
            // only while the module is enabled.
            if (isModuleDisabledDialogInitialized())
                moduleDisabledDialog.dismiss()
            loadPrefs(requireContext(), rootView)
        }

        /* When returning from the permission screen, check if the module could be autodisabled */
        if (returnsFromPermissionScreen) {
            // The flag is set by the dialog's grant button and cleared after one check, so the
            // service check runs once per return from settings.
            checkIfModuleCouldBeDisabled(requireContext(), rootView)
            returnsFromPermissionScreen = false
        }

        modulePrefs?.registerOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * If a module is enabled, but the service isn't running, asume it got killed by the OS. In that case, disable the module and offer to enable it again.
     */
    private fun checkIfModuleCouldBeDisabled(context: Context, root: View) {
        // Both must hold: the module is recorded as enabled and the service is not running.
        if (!checkIfServiceIsRunning(context) && ModuleManager.getModuleStatus(context, MODULE_PACKAGE_NAME)) {
            // Stops and disables the module first, so the snackbar offers a true re-enable rather
            // than a toggle.
            Services.stopAndDisableModule(context, false)
            snackbar = Snackbar.make(root, context.getString(CometinR.string.module_disabled_crashed), Snackbar.LENGTH_LONG)
                .setAction(context.getString(CometinR.string.enable)) { _: View? ->
                    if (Services.enableModule(activity, context)) {
                        // The boot-time enabling runs only when enableModule reports success.
                        Services.bootEnableModule(context)
                    }
                }
            snackbar!!.show()
        }

    }


    /**
     * Shows a dialog that DND permissions are missing
     */
    private fun permissionsRequiredDialog(context: Context) {
        val alertDialog = AlertDialog.Builder(context).create()
        // The title is formatted with the count of missing permissions, which is 1 whenever this
        // dialog can be opened.
        alertDialog.setTitle(context.getString(CometinR.string.permissions_required, checkMinimalPermissions(context)))
        alertDialog.setMessage(context.getString(CometinR.string.permissions_required_desc))
        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE, context.getString(CometinR.string.grant_permissions)
        ) { _, _ ->
            returnsFromPermissionScreen = true
            grantPermissions(context)
        }
        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE, context.getString(CometinR.string.cancel)
        ) { dialog, _ -> dialog.dismiss() }
        // Button colours are set in the show listener because AlertDialog buttons can only be
        // fetched once the dialog is shown.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
        }
        alertDialog.show()
    }

    /**
     * Checks what permissions are enabled, and if one is not enabled redirects the user to the setting
     */
    private fun grantPermissions(context: Context) {
        // Opens the system Do Not Disturb access screen only while that access is missing;
        // otherwise the button does nothing.
        if (!ServiceTools.checkDNDPermissions(context)) {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))
        }
    }

    /**
     * Sets the header visible or not
     */
    private fun checkForPermissions(context: Context, root: View) {
        if (checkMinimalPermissions(context) > 0) {
            /* First, make the header visible */
            root.findViewById<View>(R.id.module_warning_card_include).visibility = View.VISIBLE
            // The warning card's tap target is found through the activity, not root, so no handler
            // is set when the fragment is detached.
            activity?.findViewById<MaterialCardView>(CometinR.id.module_warning_card_sub)?.setOnClickListener {
                permissionsRequiredDialog(context)
                /* At last reload the prefs */
                loadPrefs(context, root)
            }
        } else {
            /* Hide the header */
            root.findViewById<View>(R.id.module_warning_card_include).visibility = View.GONE
        }
    }

    /**
     * Checks for minimal permissions required
     */
    private fun checkMinimalPermissions(context: Context): Int {
        // Returns the number of missing permissions, 1 without Do Not Disturb access and 0 with
        // it; callers treat 0 as fully granted.
        return if (!ServiceTools.checkDNDPermissions(context)) {
            1
        } else {
            0
        }
    }

    private fun setPrefs(context: Context) {
        // Both objects come from the context given in onCreateView and live for the fragment's
        // lifetime.
        currentModulePreferences = ModulePrefs(context)
        // The file name comes from a shared string resource; this handle only carries the change
        // listener.
        modulePrefs = context.getSharedPreferences(context.getString(CometinR.string.PREF_modules), Context.MODE_PRIVATE)
    }

    /**
     * Checks if the module service is running
     * @param context Context
     * @return true or false depending if the service is running
     */
    private fun checkIfServiceIsRunning(context: Context): Boolean {
        // The check is against the FlipToShhhService class.
        return CometinServiceTools.isMyServiceRunning(context, FlipToShhhService::class.java)
    }

    private fun setAnnouncement(context: Context, root: View) {
    }

    companion object {
        private const val MODULE_PACKAGE_NAME = "cometin_fliptoshhh"
    }
}
