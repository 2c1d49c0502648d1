/*
 * Runs the settings screen for the ambient display module. Four features (always-on display, wave
 * to wake, wake on lift and wake for new notification) each appear as a clickable card, an inner
 * SwitchMaterial and an ExpandableCardView switch, and all three controls call the same toggle
 * method. Each toggle writes a flag to ModulePrefs and starts or stops services through Services.
 * loadPrefs then redraws every control from those flags, detaching listeners before it writes
 * checked states and reattaching them only when checkMinimalPermissions returns 0. onResume
 * repeats this refresh and registers a preference listener that calls onResume again on any change
 * to the modules preference file; onPause removes it.
 */
package host.stjin.cometin_ambientdisplay.ui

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

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.switchmaterial.SwitchMaterial

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin.R as CometinR
import host.stjin.cometin_ambientdisplay.R
import host.stjin.cometin_ambientdisplay._BOOT.Services
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs
import host.stjin.cometin_ambientdisplay.ui.designer.AmbientDisplayDesignerActivity
import host.stjin.cometin_ambientdisplay.utils.ServiceTools
import host.stjin.expandablecardview.ExpandableCardView

/**
 * The fragment is its own OnClickListener, so one onClick handles the blacklist button, the four
 * enable cards and the FAB. The module id passed to the base class is the same string given to
 * ModuleManager and moduleCouldBeDisabled below.
 */
class AmbientDisplayFragment :
    BaseSplitFragment("cometin_ambientdisplay"), View.OnClickListener {

    /**
     * Holds the four feature flags and the blacklist that every toggle reads and writes. It is
     * lateinit and only assigned in setPrefs, so any toggle or checkIfModuleCouldBeDisabled that
     * runs before setPrefs throws UninitializedPropertyAccessException.
     */
    private lateinit var currentModulePreferences: ModulePrefs
    /**
     * Only used to register and unregister prefListener. It stays null until setPrefs runs, and
     * until then the safe calls in onPause and onResume do nothing.
     */
    private var modulePrefs: SharedPreferences? = null


    /**
     * The order matters: setValues hands the views to the base class before abstractInitViews uses
     * them. setPrefs must also come before checkIfModuleCouldBeDisabled, which reads
     * currentModulePreferences. The first loadPrefs happens later, in onResume.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val root = inflater.inflate(R.layout.ambientdisplay_fragment, container, false)
        setValues(root)
        abstractInitViews(root)
        setPrefs(requireContext())
        checkIfModuleCouldBeDisabled(requireContext())
        setAnnouncement(requireContext(), root)
        return root
    }

    /**
     * Passes base-class setup the insets, the changelog string resource, the bottom app bar views
     * and a fixed version string for the module info sheet.
     */
    private fun abstractInitViews(root: View) {
        setDefaultInsets()
        setChangelog(requireContext().resources.getString(R.string.module_changelog))
        initBottomSheet(
            requireContext(),
            root,
            root.findViewById(R.id.module_BottomAppBar),
            root.findViewById(R.id.module_BottomAppBar_ModuleInfo),
            "3.1.2"
        )
    }

    /**
     * onResume and onClick read this root back through getRootView(), so this call must happen
     * before either can run.
     */
    private fun setValues(root: View) {
        setRootView(root)
        setModule_fab(root.findViewById(R.id.module_fab))
        setParentView(root.findViewById(R.id.fragment_module_CL))
    }

    /**
     * The FAB is shown only when no permission is missing. For example, if overlay permission
     * alone is missing, the count is 1 and the FAB is hidden.
     */
    private fun setFab(context: Context, root: View) {
        if (checkMinimalPermissions(context) == 0) {
            root.findViewById<ExtendedFloatingActionButton>(R.id.module_fab).show()
        } else {
            root.findViewById<ExtendedFloatingActionButton>(R.id.module_fab).hide()
        }
    }

    /**
     * Returns true only when all permissions are granted and Services.enableModule succeeds; boot
     * enabling then follows. On any other path, onResume redraws the screen from the stored flags.
     * The success path does no redraw itself and relies on its caller to refresh.
     */
    private fun enableModule(): Boolean {
        if (checkMinimalPermissions(requireContext()) == 0) {
            // Start Services.
            if (Services.enableModule(activity, requireContext())) {
                // Runs only after the immediate start succeeded, so a failed start does not
                // register boot startup.
                Services.bootEnableModule(requireContext())
                return true
            }
        }
        onResume()
        return false
    }

    /**
     * With any permission missing, nothing is attached, so the switches stay disabled as
     * clearPrefs left them. Each listener passes the new checked value as an explicit override
     * rather than letting the toggle invert the stored flag.
     */
    private fun setSwitchListeners(context: Context, root: View) {
        if (checkMinimalPermissions(context) == 0) {
            root.findViewById<ExpandableCardView>(R.id.module_card_always_on_display).setSwitchEnabled(true)
            root.findViewById<ExpandableCardView>(R.id.module_card_always_on_display).setOnSwitchChangeListener { buttonView, isChecked ->
                if (buttonView?.isPressed!!) {
                    toggleAlwaysOn(context, isChecked)
                    // Redraws the whole screen because one toggle can change other flags. For
                    // example, enabling wave to wake clears AODEnabled, so the always-on switch
                    // must also turn off.
                    onResume()
                }
            }
            root.findViewById<ExpandableCardView>(R.id.module_card_wave_to_wake).setSwitchEnabled(true)
            root.findViewById<ExpandableCardView>(R.id.module_card_wave_to_wake).setOnSwitchChangeListener { buttonView, isChecked ->
                if (buttonView?.isPressed!!) {
                    toggleWaveToWake(context, isChecked)
                    onResume()
                }
            }
            root.findViewById<ExpandableCardView>(R.id.module_card_wake_on_lift).setSwitchEnabled(true)
            root.findViewById<ExpandableCardView>(R.id.module_card_wake_on_lift).setOnSwitchChangeListener { buttonView, isChecked ->
                if (buttonView?.isPressed!!) {
                    toggleWakeOnLift(context, isChecked)
                    onResume()
                }
            }
            root.findViewById<ExpandableCardView>(R.id.module_card_wake_on_new_message).setSwitchEnabled(true)
            root.findViewById<ExpandableCardView>(R.id.module_card_wake_on_new_message).setOnSwitchChangeListener { buttonView, isChecked ->
                if (buttonView?.isPressed!!) {
                    toggleWakeForNewNotification(context, isChecked)
                    onResume()
                }
            }
            // Setup SwitchMaterial
            root.findViewById<SwitchMaterial>(R.id.card_module_always_on_display_enable_switch).isEnabled = true
            // The inner SwitchMaterial drives the same toggle as the expandable card switch, so
            // either control gives the same result.
            root.findViewById<SwitchMaterial>(R.id.card_module_always_on_display_enable_switch).setOnCheckedChangeListener { compoundButton, isChecked ->
                if (compoundButton.isPressed) {
                    toggleAlwaysOn(context, isChecked)
                    onResume()
                }
            }
            root.findViewById<SwitchMaterial>(R.id.card_module_wave_to_wake_enable_switch).isEnabled = true
            root.findViewById<SwitchMaterial>(R.id.card_module_wave_to_wake_enable_switch).setOnCheckedChangeListener { compoundButton, isChecked ->
                if (compoundButton.isPressed) {
                    toggleWaveToWake(context, isChecked)
                    onResume()
                }
            }
            root.findViewById<SwitchMaterial>(R.id.card_module_wake_on_lift_enable_switch).isEnabled = true
            root.findViewById<SwitchMaterial>(R.id.card_module_wake_on_lift_enable_switch).setOnCheckedChangeListener { compoundButton, isChecked ->
                if (compoundButton.isPressed) {
                    toggleWakeOnLift(context, isChecked)
                    onResume()
                }
            }
            root.findViewById<SwitchMaterial>(R.id.card_module_wake_on_new_message_enable_switch).isEnabled = true
            root.findViewById<SwitchMaterial>(R.id.card_module_wake_on_new_message_enable_switch).setOnCheckedChangeListener { compoundButton, isChecked ->
                if (compoundButton.isPressed) {
                    toggleWakeForNewNotification(context, isChecked)
                    onResume()
                }
            }
        }
    }

    /**
     * A null overrideValue (a card click) inverts the stored flag, while a switch passes its
     * target state. Enabling never writes AODEnabled here and only opens the confirmation dialog.
     * Since the switch listener calls onResume right after this returns, the switch snaps back to
     * off until the user presses the dialog's positive button.
     */
    private fun toggleAlwaysOn(context: Context, overrideValue: Boolean? = null) {
        if (overrideValue != null) {
            if (overrideValue) {
                enableAlwaysOnDisplayDialog(context)
            } else {
                // Turning the feature off stops the always-on service and then checks whether
                // every feature is now off.
                currentModulePreferences.AODEnabled = false
                Services.stopAlwaysOnService(context)
                checkIfModuleCouldBeDisabled(context)
            }
        } else {
            if (!currentModulePreferences.AODEnabled) {
                enableAlwaysOnDisplayDialog(context)
            } else {
                currentModulePreferences.AODEnabled = false
                Services.stopAlwaysOnService(context)
                checkIfModuleCouldBeDisabled(context)
            }
        }
    }

    /**
     * Turning wave to wake on clears AODEnabled, so it cannot be on together with always-on
     * display, while it can be on together with wake on lift. Turning it off stops the same
     * always-on service that the always-on display toggle stops.
     */
    private fun toggleWaveToWake(context: Context, overrideValue: Boolean? = null) {
        if (overrideValue != null) {
            if (overrideValue) {
                currentModulePreferences.AODEnabled = false
                currentModulePreferences.waveToWake = true
                enableModule()
            } else {
                currentModulePreferences.waveToWake = false
                Services.stopAlwaysOnService(context)
                checkIfModuleCouldBeDisabled(context)
            }
        } else {
            if (!currentModulePreferences.waveToWake) {
                currentModulePreferences.AODEnabled = false
                currentModulePreferences.waveToWake = true
                enableModule()
            } else {
                currentModulePreferences.waveToWake = false
                Services.stopAlwaysOnService(context)
                checkIfModuleCouldBeDisabled(context)
            }
        }
    }

    /**
     * Follows the same pattern as wave to wake: turning it on clears AODEnabled and calls
     * enableModule, and turning it off stops the always-on service.
     */
    private fun toggleWakeOnLift(context: Context, overrideValue: Boolean? = null) {
        if (overrideValue != null) {
            if (overrideValue) {
                currentModulePreferences.AODEnabled = false
                currentModulePreferences.wakeOnLift = true
                enableModule()
            } else {
                currentModulePreferences.wakeOnLift = false
                Services.stopAlwaysOnService(context)
                checkIfModuleCouldBeDisabled(context)
            }
        } else {
            if (!currentModulePreferences.wakeOnLift) {
                currentModulePreferences.AODEnabled = false
                currentModulePreferences.wakeOnLift = true
                enableModule()
            } else {
                currentModulePreferences.wakeOnLift = false
                Services.stopAlwaysOnService(context)
                checkIfModuleCouldBeDisabled(context)
            }
        }
    }

    /**
     * Unlike the other three features, this one leaves AODEnabled alone. Turning it off stops the
     * notification listener service instead of the always-on service.
     */
    private fun toggleWakeForNewNotification(context: Context, overrideValue: Boolean? = null) {
        if (overrideValue != null) {
            if (overrideValue) {
                currentModulePreferences.wakeForNewNotification = true
                enableModule()
            } else {
                currentModulePreferences.wakeForNewNotification = false
                Services.stopNotificationListenerService(context)
                checkIfModuleCouldBeDisabled(context)
            }
        } else {
            if (!currentModulePreferences.wakeForNewNotification) {
                currentModulePreferences.wakeForNewNotification = true
                enableModule()
            } else {
                currentModulePreferences.wakeForNewNotification = false
                Services.stopNotificationListenerService(context)
                checkIfModuleCouldBeDisabled(context)
            }
        }
    }

    /**
     * Without full permissions, every listener is removed, so taps on the cards, the blacklist
     * button and the FAB do nothing. The warning card set up in checkForPermissions is the way in
     * for that state.
     */
    private fun setOnClickListener(context: Context, root: View) {
        if (checkMinimalPermissions(context) == 0) {
            root.findViewById<MaterialButton>(R.id.module_ambient_display_blacklist_button).setOnClickListener(this)
            root.findViewById<MaterialCardView>(R.id.card_module_always_on_display_enable_card).setOnClickListener(this)
            root.findViewById<MaterialCardView>(R.id.card_module_wave_to_wake_enable_card).setOnClickListener(this)
            root.findViewById<MaterialCardView>(R.id.card_module_wake_on_lift_enable_card).setOnClickListener(this)
            root.findViewById<MaterialCardView>(R.id.card_module_wake_on_new_message_enable_card).setOnClickListener(this)
            root.findViewById<ExtendedFloatingActionButton>(R.id.module_fab).setOnClickListener(this)
        } else {
            root.findViewById<MaterialButton>(R.id.module_ambient_display_blacklist_button).setOnClickListener(null)
            root.findViewById<MaterialCardView>(R.id.card_module_always_on_display_enable_card).setOnClickListener(null)
            root.findViewById<MaterialCardView>(R.id.card_module_wave_to_wake_enable_card).setOnClickListener(null)
            root.findViewById<MaterialCardView>(R.id.card_module_wake_on_lift_enable_card).setOnClickListener(null)
            root.findViewById<MaterialCardView>(R.id.card_module_wake_on_new_message_enable_card).setOnClickListener(null)
            root.findViewById<ExtendedFloatingActionButton>(R.id.module_fab).setOnClickListener(null)
        }
    }


    /**
     * Detaches all eight switch listeners first, so the checked-state writes in loadPrefs notify
     * nobody. It then disables every switch, and they stay disabled unless setSwitchListeners
     * turns them back on.
     */
    private fun clearPrefs(root: View) {
        root.findViewById<SwitchMaterial>(R.id.card_module_wake_on_new_message_enable_switch).setOnCheckedChangeListener(null)
        root.findViewById<SwitchMaterial>(R.id.card_module_wave_to_wake_enable_switch).setOnCheckedChangeListener(null)
        root.findViewById<SwitchMaterial>(R.id.card_module_wake_on_lift_enable_switch).setOnCheckedChangeListener(null)
        root.findViewById<SwitchMaterial>(R.id.card_module_always_on_display_enable_switch).setOnCheckedChangeListener(null)

        root.findViewById<ExpandableCardView>(R.id.module_card_wake_on_new_message).removeOnSwitchChangeListener()
        root.findViewById<ExpandableCardView>(R.id.module_card_always_on_display).removeOnSwitchChangeListener()
        root.findViewById<ExpandableCardView>(R.id.module_card_wave_to_wake).removeOnSwitchChangeListener()
        root.findViewById<ExpandableCardView>(R.id.module_card_wake_on_lift).removeOnSwitchChangeListener()

        root.findViewById<ExpandableCardView>(R.id.module_card_always_on_display).setSwitchEnabled(false)
        root.findViewById<ExpandableCardView>(R.id.module_card_wave_to_wake).setSwitchEnabled(false)
        root.findViewById<ExpandableCardView>(R.id.module_card_wake_on_lift).setSwitchEnabled(false)
        root.findViewById<ExpandableCardView>(R.id.module_card_wake_on_new_message).setSwitchEnabled(false)

        root.findViewById<SwitchMaterial>(R.id.card_module_always_on_display_enable_switch).isEnabled = false
        root.findViewById<SwitchMaterial>(R.id.card_module_wave_to_wake_enable_switch).isEnabled = false
        root.findViewById<SwitchMaterial>(R.id.card_module_wake_on_lift_enable_switch).isEnabled = false
        root.findViewById<SwitchMaterial>(R.id.card_module_wake_on_new_message_enable_switch).isEnabled = false
    }


    /**
     * Detaching must come first: this method sets checked states from stored flags, and only
     * afterwards reattaches the listeners, which remain gated by permissions.
     */
    private fun loadPrefs(context: Context, root: View) {
        clearPrefs(root)

        root.findViewById<SwitchMaterial>(R.id.card_module_always_on_display_enable_switch).isChecked = currentModulePreferences.AODEnabled
        // Gives the base-class animation helper the card's background-colour view, its text view
        // and the current flag for always-on display.
        revealingCircleAnimationOnView(
            context,
            root.findViewById(R.id.card_module_always_on_display_enable_card_background_color),
            root.findViewById(R.id.card_module_always_on_display_enable_text),
            currentModulePreferences.AODEnabled
        )
        // The expandable card's switch is set to the same flag as the SwitchMaterial above, so
        // both controls agree.
        root.findViewById<ExpandableCardView>(R.id.module_card_always_on_display).setSwitch(currentModulePreferences.AODEnabled)

        root.findViewById<SwitchMaterial>(R.id.card_module_wave_to_wake_enable_switch).isChecked = currentModulePreferences.waveToWake
        revealingCircleAnimationOnView(
            context, root.findViewById(R.id.card_module_wave_to_wake_enable_card_background_color), root.findViewById(R.id.card_module_wave_to_wake_enable_text),
            currentModulePreferences.waveToWake
        )
        root.findViewById<ExpandableCardView>(R.id.module_card_wave_to_wake).setSwitch(currentModulePreferences.waveToWake)

        root.findViewById<SwitchMaterial>(R.id.card_module_wake_on_lift_enable_switch).isChecked = currentModulePreferences.wakeOnLift
        revealingCircleAnimationOnView(
            context, root.findViewById(R.id.card_module_wake_on_lift_enable_card_background_color), root.findViewById(R.id.card_module_wake_on_lift_enable_text),
            currentModulePreferences.wakeOnLift
        )
        root.findViewById<ExpandableCardView>(R.id.module_card_wake_on_lift).setSwitch(currentModulePreferences.wakeOnLift)

        root.findViewById<SwitchMaterial>(R.id.card_module_wake_on_new_message_enable_switch).isChecked = currentModulePreferences.wakeForNewNotification
        revealingCircleAnimationOnView(
            context, root.findViewById(R.id.card_module_wake_on_new_message_enable_card_background_color), root.findViewById(R.id.card_module_wake_on_new_message_enable_text),
            currentModulePreferences.wakeForNewNotification
        )
        root.findViewById<ExpandableCardView>(R.id.module_card_wake_on_new_message).setSwitch(currentModulePreferences.wakeForNewNotification)


        // Reattaching happens after every state write, so none of those writes can fire a toggle.
        setOnClickListener(context, root)
        setSwitchListeners(context, root)
    }

    /**
     * Card clicks pass no override, so each toggle inverts its stored flag.
     */
    override fun onClick(v: View) {
        val context = requireContext()
        when (v.id) {
            R.id.module_ambient_display_blacklist_button -> {
                showBlackListApps(context)
            }
            R.id.card_module_always_on_display_enable_card -> {
                toggleAlwaysOn(context)
            }
            R.id.card_module_wave_to_wake_enable_card -> {
                toggleWaveToWake(context)
            }
            R.id.card_module_wake_on_lift_enable_card -> {
                toggleWakeOnLift(context)
            }
            R.id.card_module_wake_on_new_message_enable_card -> {
                toggleWakeForNewNotification(context)
            }
            // Opens the designer only when enableModule reports success. With missing permissions
            // or a failed start, the user stays on this screen.
            R.id.module_fab -> {
                if (enableModule()) {
                    startActivity(Intent(context, AmbientDisplayDesignerActivity::class.java))
                }

            }
        }
        // Runs after every branch, including the blacklist button where nothing has changed yet,
        // so the screen always matches the stored flags.
        loadPrefs(context, getRootView())
    }

    // Create a change listener
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        this.onResume()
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
     * Controls are only redrawn when ModuleManager reports the module enabled, and an open
     * module-disabled dialog is dismissed in that case. The listener is registered on every call,
     * including the direct onResume calls made by toggles. SharedPreferences keys listeners by
     * identity, so repeat registrations add no duplicates.
     */
    override fun onResume() {
        super.onResume()
        val context = requireContext()
        // Runs before any status check, so the main UI is set up even while the module is off.
        setMainUIElements(context, getRootView().findViewById(R.id.module_content_root_NSV))
        checkForPermissions(context, getRootView())
        // The id string must match the one given to the base class constructor, or the status
        // lookup concerns a different module.
        if (ModuleManager.getModuleStatus(context, "cometin_ambientdisplay")) {
            if (isModuleDisabledDialogInitialized()) {
                getModuleDisabledDialog().dismiss()
            }
            loadPrefs(context, getRootView())
            setFab(context, getRootView())
        }
        // The flag is set by the permission dialog's grant button. Returning from the settings
        // screens therefore triggers one recheck, after which the flag is cleared.
        if (getReturnsFromPermissionScreen()) {
            checkIfModuleCouldBeDisabled(context)
            setReturnsFromPermissionScreen(false)
        }
        // Register a listener
        modulePrefs?.registerOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * Acts only when all four flags are false and the module is currently on. For example, turning
     * off always-on display while wake for new notification is still on does nothing.
     */
    private fun checkIfModuleCouldBeDisabled(context: Context) {
        if (!currentModulePreferences.wakeForNewNotification && !currentModulePreferences.waveToWake && !currentModulePreferences.AODEnabled && !currentModulePreferences.wakeOnLift) {
            if (ModuleManager.getModuleStatus(context, "cometin_ambientdisplay")) {
                moduleCouldBeDisabled(context, "cometin_ambientdisplay")
            }
        }
    }

    /**
     * Reads the global zen_mode setting; any non-zero value adds the do-not-disturb announcement.
     * getInt throws when the setting is absent, and that exception is logged rather than shown.
     */
    private fun setAnnouncement(context: Context, root: View) {
        try {
            if (Settings.Global.getInt(context.contentResolver, "zen_mode") != 0) {
                addAnnouncement(
                    context, root, context.resources.getString(R.string.do_not_disturb_is_enabled), context.resources.getString(R.string.do_not_disturb_is_enabled_desc)
                )
            }
        } catch (e: Exception) {
            Log.out(context, "setDNDCard()", "cometin_ambientdisplay", e.toString(), true)
        }
    }

    /**
     * The title is formatted with the number of missing permissions, so with notification access
     * and overlay missing it receives 2.
     */
    private fun permissionsRequiredDialog(context: Context) {
        val alertDialog = AlertDialog.Builder(context).create()
        alertDialog.setTitle(context.getString(CometinR.string.permissions_required, checkMinimalPermissions(context)))
        alertDialog.setMessage(context.getString(CometinR.string.permissions_required_desc))
        // The flag is set before leaving for the settings screens, so the onResume that runs on
        // return knows to recheck.
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(CometinR.string.grant_permissions)) { _, _ ->
            setReturnsFromPermissionScreen(true)
            grantPermissions(context)
        }
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(CometinR.string.cancel)) { thisDialog, _ ->
            thisDialog.dismiss()
        }
        alertDialog.setOnShowListener {
            // Button colours can only be set in the show listener, because AlertDialog creates its
            // buttons when it is shown.
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
        }
        alertDialog.show()
    }

    /**
     * Launches one settings screen for each missing permission, up to three in a row. The overlay
     * and write-settings screens are opened for this package through a package: URI.
     */
    private fun grantPermissions(context: Context) {
        if (!ServiceTools.verifyNotificationPermission(context)) {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
        if (!Settings.canDrawOverlays(context)) {
            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
        if (!Settings.System.canWrite(context)) {
            val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
            intent.data = Uri.parse("package:" + context.packageName)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    /**
     * Shows the warning card whenever any permission is missing. The clickable part is looked up
     * through the activity using the main app's resource id. A click opens the permission dialog
     * and then immediately redraws the controls.
     */
    private fun checkForPermissions(context: Context, root: View) {
        if (checkMinimalPermissions(context) > 0) {
            root.findViewById<View>(R.id.module_warning_card_include).visibility = View.VISIBLE
            activity?.findViewById<MaterialCardView?>(CometinR.id.module_warning_card_sub)?.setOnClickListener {
                permissionsRequiredDialog(context)
                loadPrefs(context, root)
            }
        } else {
            root.findViewById<View>(R.id.module_warning_card_include).visibility = View.GONE
        }
    }

    /**
     * Counts missing permissions: notification listener access, writing system settings and
     * drawing overlays. The result ranges from 0 to 3, and every gate in this fragment compares it
     * with 0.
     */
    private fun checkMinimalPermissions(context: Context): Int {
        var howManyPermissions = 0
        if (!ServiceTools.verifyNotificationPermission(requireContext())) {
            howManyPermissions += 1
        }
        if (!Settings.System.canWrite(context)) {
            howManyPermissions += 1
        }
        if (!Settings.canDrawOverlays(context)) {
            howManyPermissions += 1
        }
        return howManyPermissions
    }

    /**
     * Must run before anything reads currentModulePreferences. The preference file name comes from
     * the main app's PREF_modules string resource.
     */
    private fun setPrefs(context: Context) {
        modulePrefs = context.getSharedPreferences(context.getString(CometinR.string.PREF_modules), Context.MODE_PRIVATE)
        currentModulePreferences = ModulePrefs(context)
    }

    /**
     * Tapping outside does not close this dialog. Confirming sets AODEnabled and clears wave to
     * wake and wake on lift, which cannot be on together with it; wake for new notification is
     * left unchanged. Cancel writes nothing, so the flag stays off.
     */
    private fun enableAlwaysOnDisplayDialog(context: Context) {
        val alertDialog = AlertDialog.Builder(context).create()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setTitle(context.getString(R.string.enable_always_on))
        alertDialog.setMessage(context.getString(R.string.enable_always_on_desc))
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(CometinR.string.understood)) { _, _ ->
            currentModulePreferences.AODEnabled = true
            currentModulePreferences.waveToWake = false
            currentModulePreferences.wakeOnLift = false
            enableModule()
            alertDialog.dismiss()
            // A redraw is needed here because the caller already refreshed the screen while the
            // dialog was still open.
            onResume()
        }
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(CometinR.string.cancel)) { thisDialog, _ ->
            thisDialog.dismiss()
        }
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
        }
        alertDialog.show()
    }

    /**
     * Builds three parallel lists (labels, checked states and package names) from separate
     * launcher queries; row i refers to the same activity in all three. Each tick is saved at
     * once, and the Save button only dismisses the dialog.
     */
    private fun showBlackListApps(context: Context) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.select_apps_to_exclude))
        // Add a checkbox list

        val apps = listAllApps(context)
        val checkedItems = listExcludedApps(context)
        val packageNames = listAllPackagenames(context)
        builder.setPositiveButton(
            context.resources.getString(R.string.save)
        ) { dialog, _ ->
            dialog.dismiss()
        }
        // The array is handed to the dialog and also updated in the callback, so the dialog's own
        // checked state follows the user's taps.
        val checkedArray = checkedItems.toBooleanArray()
        builder.setMultiChoiceItems(apps.toTypedArray(), checkedArray) { _, i, b ->
            checkedArray[i] = b
            // Copies the stored set, adds or removes one package and writes the whole set back.
            // For example, ticking row 3 adds packageNames[3], and an already present name is not
            // added twice.
            val blackListedList = currentModulePreferences.blacklistedApps.toMutableSet()
            if (b) {
                if (!blackListedList!!.contains(packageNames[i])) {
                    blackListedList.add(packageNames[i])
                }
            } else if (blackListedList!!.contains(packageNames[i])) {
                blackListedList.remove(packageNames[i])
            }
            currentModulePreferences.blacklistedApps = blackListedList
        }

        builder.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
    }

    /**
     * Produces one Boolean per launcher activity in sorted order. When the blacklist is null,
     * every row starts unchecked. An app with several launcher activities gets several rows, and
     * all of them show the same state because the check uses the package name.
     */
    private fun listExcludedApps(context: Context): ArrayList<Boolean> {
        val apps: ArrayList<Boolean> = ArrayList()
        val pkgAppsList = getpkgAppsList(context)
        val blackListedList = currentModulePreferences.blacklistedApps

        for (i in pkgAppsList) {
            try {
                if (blackListedList != null) {
                    apps.add(blackListedList.contains(i.activityInfo.packageName))
                } else {
                    apps.add(false)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return apps
    }

    /**
     * Gives the package name for each row at the same index used by listAllApps and
     * listExcludedApps.
     */
    private fun listAllPackagenames(context: Context): ArrayList<String> {
        val apps: ArrayList<String> = ArrayList()
        val pkgAppsList = getpkgAppsList(context)
        for (i in pkgAppsList) {
            try {
                apps.add(i.activityInfo.packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return apps
    }

    /**
     * Queries every activity that handles MAIN with the LAUNCHER category, then sorts the returned
     * list in place by the display name of each activity's application, not by the activity's own
     * label.
     */
    private fun getpkgAppsList(context: Context): List<ResolveInfo> {
        val i = Intent(Intent.ACTION_MAIN, null)
        i.addCategory(Intent.CATEGORY_LAUNCHER)
        val pkgAppsList = context.packageManager.queryIntentActivities(i, 0)

        // Sort by the display name of each activity's application
        val comparator = PackageItemInfo.DisplayNameComparator(context.packageManager)
        pkgAppsList.sortWith(Comparator { a, b ->
            comparator.compare(a?.activityInfo?.applicationInfo, b?.activityInfo?.applicationInfo)
        })
        return pkgAppsList
    }

    /**
     * Each row shows the activity's own label, loaded through the package manager. Because the
     * sort uses the application's name, this label can differ from the sort key.
     */
    private fun listAllApps(context: Context): ArrayList<String> {
        val apps: ArrayList<String> = ArrayList()
        val pkgAppsList = getpkgAppsList(context)

        for (i in pkgAppsList) {
            try {
                apps.add(i.activityInfo.loadLabel(context.packageManager).toString())
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return apps
    }

}
