/*
 * Builds the settings screen for a darker-brightness overlay module: a filter switch, a tappable
 * enable card and a seekbar whose values are stored in ModulePrefs and pushed to
 * OverlayShowingService through Services. onCreateView wires the views, bottom sheet and
 * preferences and checks whether the module should be disabled. Each onResume redraws the main UI,
 * checks the accessibility permission and, when ModuleManager reports the module enabled, reloads
 * the preferences into the views. loadPrefs always detaches the listeners before writing values
 * and reattaches them afterwards, so its own writes do not act as user input. A change to the
 * shared module preferences file triggers onResume again while the fragment is resumed.
 */
package host.stjin.cometin_darkerbrightness.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R as CometinR
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.ServiceTools
import host.stjin.cometin_darkerbrightness.R
import host.stjin.cometin_darkerbrightness._BOOT.Services
import host.stjin.cometin_darkerbrightness.prefs.ModulePrefs
import host.stjin.cometin_darkerbrightness.service.OverlayShowingService
import host.stjin.cometin_darkerbrightness.utils.Permissions
import host.stjin.expandablecardview.ExpandableCardView

/**
 * Fragment for the "cometin_darkerbrightness" module that also handles clicks on the enable card
 * itself.
 */
class DarkerBrightnessFragment : BaseSplitFragment("cometin_darkerbrightness"), View.OnClickListener {

    /**
     * Created in setPrefs during onCreateView, so it is ready before any onResume or listener
     * reads it.
     */
    private lateinit var currentModulePreferences: ModulePrefs
    /**
     * Shared preferences file named by PREF_modules, used only to register and unregister
     * prefListener; null until setPrefs runs.
     */
    private var modulePrefs: SharedPreferences? = null


    /**
     * setValues runs first because the base class root and parent views are needed by the later
     * steps and by onResume through rootView.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.darkerbrightness_fragment, container, false)
        setValues(root)
        abstractInitViews(root)
        val context = requireContext()
        setPrefs(context)
        checkIfModuleCouldBeDisabled(context, root)
        return root
    }

    /**
     * Applies the default insets, passes the changelog text to the base class and sets up the
     * bottom sheet from the module's bottom app bar views.
     */
    private fun abstractInitViews(root: View){
        setDefaultInsets()
        val context = requireContext()

        val changelog = context.resources.getString(R.string.module_changelog)
        setChangelog(changelog)
        val bottomAppBar: LinearLayout = root.findViewById(R.id.module_BottomAppBar)
        val bottomAppBarModuleInfo: TextView = root.findViewById(R.id.module_BottomAppBar_ModuleInfo)
        initBottomSheet(context, root, bottomAppBar, bottomAppBarModuleInfo, "1.3.0")
    }

    private fun setValues(root: View) {
        setRootView(root)
        setParentView(root.findViewById<CoordinatorLayout>(R.id.fragment_module_CL))
    }

    private fun setOnClickListener(root: View) {
        root.findViewById<MaterialCardView>(R.id.module_card_brightness_blue_light_filterEnableCard).setOnClickListener(this)
    }

    /**
     * Two controls toggle the same filter value: the switch on the expandable card and the switch
     * inside the enable card.
     */
    private fun setSwitchListeners(context: Context, root: View) {
        root.findViewById<ExpandableCardView>(R.id.module_card_brightness_blue_light_filter).setSwitchEnabled(true)
        root.findViewById<ExpandableCardView>(R.id.module_card_brightness_blue_light_filter).setOnSwitchChangeListener { switch, isChecked ->
            if (switch?.isPressed!!) {
                toggleBlueLightFilter(context, isChecked, root)
                reloadOverlay(context)
                // Calling onResume directly redraws the screen and reloads the preferences into
                // the views.
                onResume()
            }
        }

        root.findViewById<SwitchMaterial>(R.id.module_card_brightness_blue_light_filterEnableSwitch).isEnabled = true
        root.findViewById<SwitchMaterial>(R.id.module_card_brightness_blue_light_filterEnableSwitch).setOnCheckedChangeListener { switch, isChecked ->
            if (switch.isPressed) {
                toggleBlueLightFilter(context, isChecked, root)
                reloadOverlay(context)
                onResume()
            }
        }
    }

    /**
     * Undoes setSwitchListeners by detaching both listeners and disabling both switches until they
     * are reattached.
     */
    private fun clearPrefs(root: View) {
        root.findViewById<ExpandableCardView>(R.id.module_card_brightness_blue_light_filter).removeOnSwitchChangeListener()
        root.findViewById<ExpandableCardView>(R.id.module_card_brightness_blue_light_filter).setSwitchEnabled(false)
        root.findViewById<SwitchMaterial>(R.id.module_card_brightness_blue_light_filterEnableSwitch).setOnCheckedChangeListener(null)
        root.findViewById<SwitchMaterial>(R.id.module_card_brightness_blue_light_filterEnableSwitch).isEnabled = false

    }

    private fun loadPrefs(context: Context, root: View) {
        // Clear prefs to avoid a loop
        clearPrefs(root)
        root.findViewById<SwitchMaterial>(R.id.module_card_brightness_blue_light_filterEnableSwitch).isChecked = currentModulePreferences.useBlueLightFilter
        root.findViewById<ExpandableCardView>(R.id.module_card_brightness_blue_light_filter).setSwitch(currentModulePreferences.useBlueLightFilter)
        val seekbar: AppCompatSeekBar = root.findViewById(R.id.module_seekbar)
        // The seekbar is inverted against the stored level; with a max of 100 and a stored level
        // of 30, progress becomes 70.
        val max = seekbar.max - currentModulePreferences.getBrightnessLevel(seekbar.max)
        seekbar.progress = max


        val circularRevealView: View = root.findViewById(R.id.module_card_brightness_blue_light_filterEnableCard_background_color)
        val switchText: TextView = root.findViewById(R.id.module_card_brightness_blue_light_filterEnableText)
        revealingCircleAnimationOnView(context, circularRevealView, switchText, currentModulePreferences.useBlueLightFilter)

        // The brightness card expands 200 ms later instead of right away.
        Handler().postDelayed({
            root.findViewById<ExpandableCardView>(R.id.module_card_brightness).expand()
        }, 200L)
        // Listeners are attached only after the values above are set, so setting those values does
        // not call them.
        setOnClickListener(root)
        setSeekbarListener(context, root)
        setSwitchListeners(context, root)
    }

    /**
     * Restarts the overlay with the stored level when accessibility settings are on and
     * Services.enableModule returns true; otherwise asks for the permission.
     */
    private fun reloadOverlay(context: Context) {
        if (Permissions.isAccessibilitySettingsOn(context)) {
            if (Services.enableModule(activity, context)) {
                Services.startOverlayShowingService(context, currentModulePreferences.getBrightnessLevel(1))
            }
        } else {
            permissionsRequiredDialog(context)
        }
    }

    /**
     * Any key change in the module preferences file leads to a full redraw through onResume.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _: SharedPreferences?, _: String? ->
        onResume()
    }


    override fun onPause() {
        super.onPause()
        // Unregister the prefListener
        modulePrefs?.unregisterOnSharedPreferenceChangeListener(prefListener)
    }

    override fun onResume() {
        super.onResume()
        val context = requireContext()
        // rootView is the view that setValues passed to setRootView in onCreateView.
        val contentRootNSV: NestedScrollView = rootView.findViewById(R.id.module_content_root_NSV)
        setMainUIElements(context, contentRootNSV)

        checkForPermissions(context, rootView)

        // Only load the prefs while the module is enabled
        if (ModuleManager.getModuleStatus(context, "cometin_darkerbrightness")) {
            // Close active dialog
            if (isModuleDisabledDialogInitialized) {
                moduleDisabledDialog.dismiss()
            }
            // Load prefs and stuff
            loadPrefs(context, rootView)
        }

        // The flag is set only by the permission dialog's grant button, so the service check
        // repeats once after the user returns from the settings screen.
        if (returnsFromPermissionScreen) {
            checkIfModuleCouldBeDisabled(context, rootView)
            returnsFromPermissionScreen = false
        }
        // Register the prefListener
        modulePrefs?.registerOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * A non-null overrideValue sets the filter state directly, while null flips it; for example,
     * null with the filter on turns it off. Turning the filter on reloads the screen, and turning
     * it off checks whether the whole module must be disabled.
     */
    private fun toggleBlueLightFilter(context: Context, overrideValue: Boolean? = null, root: View) {

        if (overrideValue != null) {
            if (overrideValue) {
                currentModulePreferences.useBlueLightFilter = true
                onResume()
            } else {
                currentModulePreferences.useBlueLightFilter = false
                checkIfModuleCouldBeDisabled(context, root)
            }
        } else {
            if (!currentModulePreferences.useBlueLightFilter) {
                currentModulePreferences.useBlueLightFilter = true
                onResume()
            } else {
                currentModulePreferences.useBlueLightFilter = false
                checkIfModuleCouldBeDisabled(context, root)
            }
        }
    }


    /**
     * A tap on the enable card flips the filter and reloads the overlay; the preferences are
     * reloaded into the views for any clicked view.
     */
    override fun onClick(view: View) {
        val context = requireContext()
        when (view.id) {
            R.id.module_card_brightness_blue_light_filterEnableCard -> {
                toggleBlueLightFilter(context, null, rootView)
                reloadOverlay(context)
            }
        }
        // This call also reattaches the listeners that the reload had detached.
        loadPrefs(context, rootView)
    }

    /**
     * A module that ModuleManager reports enabled while OverlayShowingService is not running is
     * stopped and disabled. A snackbar then offers to enable it again, and bootEnableModule runs
     * only when enableModule succeeds. Nothing happens if the service runs or the module is
     * already off.
     */
    private fun checkIfModuleCouldBeDisabled(context: Context, root: View) {
        if (!checkIfServiceIsRunning(context)) {
            if (ModuleManager.getModuleStatus(context, "cometin_darkerbrightness")) {
                Services.stopAndDisableModule(context, false)

                snackbar = Snackbar.make(root, context.getString(CometinR.string.module_disabled_crashed), Snackbar.LENGTH_LONG)
                    .setAction(context.getString(CometinR.string.enable)) {
                        if (Services.enableModule(activity, context)) {
                            Services.bootEnableModule(context)
                        }
                    }
                snackbar?.show()
            }
        }
    }

    private fun checkIfServiceIsRunning(context: Context): Boolean {
        return ServiceTools.isMyServiceRunning(context, OverlayShowingService::class.java)
    }


    /**
     * The title is formatted with the number from checkMinimalPermissions, and the grant button
     * sets the flag that onResume checks on return.
     */
    private fun permissionsRequiredDialog(context: Context) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)

        val alertDialog = builder.create()
        alertDialog.setTitle(context.getString(CometinR.string.permissions_required, checkMinimalPermissions(context)))
        alertDialog.setMessage(context.getString(CometinR.string.permissions_required_desc))

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(CometinR.string.grant_permissions)) { _, _ ->
            returnsFromPermissionScreen = true
            grantPermissions(context)
        }
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(CometinR.string.cancel)) { dialog, _ ->
            dialog.dismiss()
        }
        // Button colors are applied in the show listener because the dialog buttons exist only
        // once it is shown.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
        }
        alertDialog.show()
    }

    /**
     * Opens the system accessibility settings only while that permission is still off.
     */
    private fun grantPermissions(context: Context) {
        if (!Permissions.isAccessibilitySettingsOn(context)) {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }
    }

    /**
     * Shows the warning card when checkMinimalPermissions is above zero and hides it otherwise.
     */
    private fun checkForPermissions(context: Context, root: View) {
        if (checkMinimalPermissions(context) > 0) {
            root.findViewById<View>(R.id.module_warning_card_include).visibility = View.VISIBLE

            // The clickable sub card is looked up through the activity by its base-library id, and
            // a safe call skips it when it is not found.
            activity?.findViewById<MaterialCardView?>(CometinR.id.module_warning_card_sub)?.setOnClickListener {
                permissionsRequiredDialog(context)
                loadPrefs(context, root)
            }

        } else {
            root.findViewById<View>(R.id.module_warning_card_include).visibility = View.GONE

        }
    }

    /**
     * Returns 1 when accessibility settings are off and 0 when they are on.
     */
    private fun checkMinimalPermissions(context: Context): Int {
        var permissionsGranted = 0
        if (!Permissions.isAccessibilitySettingsOn(context)) {
            permissionsGranted += 1
        }
        return permissionsGranted
    }

    /**
     * Progress is only tracked while dragging; the level is saved and the overlay restarted once
     * the touch ends.
     */
    private fun setSeekbarListener(context: Context, root: View) {
        root.findViewById<AppCompatSeekBar>(R.id.module_seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            var brightness = 0
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                brightness = i
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                brightness = seekBar.progress
                if (Permissions.isAccessibilitySettingsOn(context)) {
                    // The stored level is max minus progress, the inverse of loadPrefs; a max of
                    // 100 and progress 70 give 30.
                    currentModulePreferences.setBrightnessLevel(root.findViewById<AppCompatSeekBar>(R.id.module_seekbar).max - brightness)
                    if (Services.enableModule(activity, context)) {
                        Services.startOverlayShowingService(context, root.findViewById<AppCompatSeekBar>(R.id.module_seekbar).max - brightness)
                    }
                } else {
                    permissionsRequiredDialog(context)
                }
                // Reloading the preferences puts the seekbar back to the stored level when the
                // permission is missing, and it also replaces this listener with a new one.
                loadPrefs(context, root)
            }
        })
    }

    /**
     * Must run before loadPrefs or any listener reads currentModulePreferences.
     */
    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
        modulePrefs = context.getSharedPreferences(context.getString(CometinR.string.PREF_modules), Context.MODE_PRIVATE)
    }
}
