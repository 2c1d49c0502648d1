/*
 * Shows and edits, in an advanced layout, what the shake-actions module does for each shake count
 * from 2 to 5: a hardware-button action, an entry from the resource action list, or an app
 * activity to launch. onCreateView loads ModulePrefs and leaves for the simple-mode screen when
 * advanced mode is off; onResume then redraws everything through loadPrefs. loadPrefs clears the
 * widgets, fills them from ModulePrefs for the selected count and re-attaches the listeners. Each
 * click, long press, seekbar release and dialog choice writes to ModulePrefs and calls loadPrefs
 * again. While the fragment is resumed, any change in the modules preference file re-runs onResume
 * through prefListener, and a stopped detector service makes the module disable itself.
 */
package host.stjin.cometin_shakeactions.ui.advanced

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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.coordinatorlayout.widget.CoordinatorLayout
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
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.utils.ServiceTools
import host.stjin.cometin_shakeactions.R
import host.stjin.cometin_shakeactions._BOOT.Services
import host.stjin.cometin_shakeactions.prefs.ModulePrefs
import host.stjin.cometin_shakeactions.service.ShakeDetectorService
import host.stjin.cometin_shakeactions.utils.Permissions
import host.stjin.expandablecardview.ExpandableCardView

/**
 * Implements both click interfaces so that one onClick and one onLongClick, switching on the view
 * id, serve every chip, button and card this fragment registers.
 */
class ShakeActionsFragment : BaseSplitFragment("cometin_shakeactions"), View.OnClickListener,
    View.OnLongClickListener {
    /**
     * Assigned by setPrefs inside onCreateView, before the advanced-mode check reads it; touching
     * it earlier throws because it is lateinit.
     */
    private lateinit var currentModulePreferences: ModulePrefs

    /**
     * Kept only so that prefListener can be registered in onResume and unregistered in onPause;
     * stays null until setPrefs runs, hence the safe calls.
     */
    private var modulePrefs: SharedPreferences? = null

    /**
     * Selected shake count, used as the slot key (its toString, e.g. "3") by the setAction,
     * setActivity and setPackageName calls and by getAction in loadPrefs. Only the four count
     * chips in onClick change it, and it is not persisted, so a recreated fragment starts again at
     * 2.
     */
    private var amountOfShakesSettings = 2

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        val root = inflater.inflate(
            R.layout.shakeactions_fragment_advanced,
            container,
            false
        )

        setValues(root)
        // Must come before the check below, which reads the lateinit currentModulePreferences.
        setPrefs(requireContext())

        // The view is still built and returned after the navigation is requested; only the
        // destination changes.
        if (!currentModulePreferences.advancedModeEnabled) {
            (activity as ModuleActivity).navigateToModule("", CometinR.id.nav_module_shakeactions)
        }

        abstractInitViews(root)
        // Run once at creation; onResume repeats it only after a return from the permission
        // dialog's grant path.
        checkIfModuleCouldBeDisabled(requireContext(), root)
        setAnnouncement(requireContext(),root)
        return root
    }

    private fun abstractInitViews(root: View) {
        setDefaultInsets()

        // Passed unchanged to initBottomSheet together with the bottom bar and its overlay text
        // view.
        val appVersion = "1.1.1"

        setChangelog(requireContext().resources.getString(R.string.module_changelog))

        val moduleBottomAppBar =
            root.findViewById<LinearLayout>(R.id.module_BottomAppBar)

        val moduleBottomAppBarOverlay =
            root.findViewById<TextView>(R.id.module_BottomAppBar_ModuleInfo)

        initBottomSheet(
            requireContext(),
            root,
            moduleBottomAppBar,
            moduleBottomAppBarOverlay,
            appVersion
        )
    }

    /**
     * Stores the inflated root in rootView, which onClick, onLongClick and onResume later pass to
     * loadPrefs and the dialogs, and keeps the CoordinatorLayout as parentView.
     */
    private fun setValues(root: View) {
        rootView = root
        val parentView = root.findViewById<CoordinatorLayout>(R.id.fragment_module_CL)
        this.parentView = parentView
    }

    /**
     * Shows the container holding the shake-count chips when checkMinimalPermissions reports 0 and
     * hides it otherwise; called from onResume only while the module is enabled.
     */
    private fun setFab(context: Context, root: View) {
        if (checkMinimalPermissions(context) == 0) {
            root.findViewById<LinearLayout>(R.id.module_shakeactions_advanced_num_fab).visibility =
                View.VISIBLE
        } else {
            root.findViewById<LinearLayout>(R.id.module_shakeactions_advanced_num_fab).visibility =
                View.GONE
        }
    }

    /**
     * Each setting has two switches, the one inside the ExpandableCardView and a standalone
     * SwitchMaterial, and both route to the same toggle method with the new state. The isPressed
     * checks drop the callbacks fired when loadPrefs sets isChecked from code, so a redraw never
     * writes back to the preferences and never re-enters onResume. Nothing is attached when
     * permissions are missing.
     */
    private fun setSwitchListeners(context: Context, root: View) {
        if (checkMinimalPermissions(context) == 0) {
            root.findViewById<ExpandableCardView>(R.id.module_card_screenoff)
                .setSwitchEnabled(true)
            // Only react to changes made by the user
            root.findViewById<ExpandableCardView>(R.id.module_card_screenoff)
                .setOnSwitchChangeListener { compoundButton, isChecked ->
                    if (compoundButton?.isPressed!!) {
                        toggleScreenoff(isChecked)
                    }
                }

            root.findViewById<SwitchMaterial>(R.id.module_ScreenOffEnableSwitch).isEnabled = true
            root.findViewById<SwitchMaterial>(R.id.module_ScreenOffEnableSwitch)
                .setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
                    if (compoundButton.isPressed) {
                        toggleScreenoff(isChecked)
                    }
                }

            root.findViewById<ExpandableCardView>(R.id.module_card_vibrate)
                .setSwitchEnabled(true)
            root.findViewById<ExpandableCardView>(R.id.module_card_vibrate)
                .setOnSwitchChangeListener { compoundButton, isChecked ->
                    if (compoundButton?.isPressed!!) {
                        toggleVibrate(isChecked)
                    }
                }

            root.findViewById<SwitchMaterial>(R.id.module_vibrateEnableSwitch).isEnabled = true
            root.findViewById<SwitchMaterial>(R.id.module_vibrateEnableSwitch)
                .setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
                    if (compoundButton.isPressed) {
                        toggleVibrate(isChecked)
                    }
                }
        }
    }

    /**
     * With a value it stores that value; with null, as the card click in onClick passes, it flips
     * the stored flag, e.g. stored true becomes false. Each branch then calls onResume so that the
     * switches, the reveal animation and the listeners are redrawn from the new value.
     */
    private fun toggleScreenoff(overrideValue: Boolean? = null) {
        if (overrideValue != null) {
            if (overrideValue == false) {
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
     * Same pattern as toggleScreenoff for the vibrate flag: an explicit value is stored as given,
     * null flips the stored value, and onResume redraws the screen afterwards.
     */
    private fun toggleVibrate(overrideValue: Boolean? = null) {
        if (overrideValue != null) {
            if (overrideValue == false) {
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
     * While checkMinimalPermissions reports 0, every action chip, button, card and count chip gets
     * this fragment as its click target; otherwise all of them are set to null so taps do nothing.
     * Called at the end of every loadPrefs, so the choice follows the current permission count.
     */
    private fun setOnClickListener(context: Context, root: View) {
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
            root.findViewById<ImageView>(R.id.module_shakeactions_advanced_num_simple_mode)
                .setOnClickListener(this)

            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_2)
                .setOnClickListener(this)
            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_3)
                .setOnClickListener(this)
            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_4)
                .setOnClickListener(this)
            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_5)
                .setOnClickListener(this)

            // Only the count chips get a long-press handler; onLongClick uses it to clear the slot
            // of the pressed count.
            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_2)
                .setOnLongClickListener(this)
            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_3)
                .setOnLongClickListener(this)
            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_4)
                .setOnLongClickListener(this)
            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_5)
                .setOnLongClickListener(this)

        } else {
            // Detaching both kinds of listener leaves the controls visible but inert until
            // permissions are granted and loadPrefs runs again.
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
            root.findViewById<ImageView>(R.id.module_shakeactions_advanced_num_simple_mode)
                .setOnClickListener(null)

            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_2).setOnClickListener(
                null
            )
            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_3).setOnClickListener(
                null
            )
            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_4).setOnClickListener(
                null
            )
            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_5).setOnClickListener(
                null
            )

            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_2).setOnLongClickListener(
                null
            )
            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_3).setOnLongClickListener(
                null
            )
            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_4).setOnLongClickListener(
                null
            )
            root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_5).setOnLongClickListener(
                null
            )
        }
    }

    /**
     * Resets every action widget to an empty state so that loadPrefs only has to set what the
     * selected slot actually holds; without it a chip checked for one count would stay checked
     * after switching to another.
     */
    private fun clearPrefs(root: View) {
        root.findViewById<Chip>(R.id.module_button_chip_home).isChecked = false
        root.findViewById<Chip>(R.id.module_button_chip_recents).isChecked = false
        root.findViewById<Chip>(R.id.module_button_chip_back).isChecked = false
        root.findViewById<Chip>(R.id.module_button_chip_power).isChecked = false

        // Empty text means no app or action is shown for a slot that holds none.
        root.findViewById<TextView>(R.id.module_LaunchappSubText).text = null
        root.findViewById<TextView>(R.id.module_ActionSubText).text = null

        // isChecked is cleared while the old listener is still attached; its isPressed check keeps
        // this from writing to the preferences.
        root.findViewById<SwitchMaterial>(R.id.module_ScreenOffEnableSwitch).isChecked = false
        root.findViewById<ExpandableCardView>(R.id.module_card_screenoff).setSwitch(false)
        // The switch listeners are detached here so the isChecked and setSwitch calls in loadPrefs
        // run with nothing attached; setSwitchListeners re-attaches them at the end of loadPrefs.
        root.findViewById<SwitchMaterial>(R.id.module_ScreenOffEnableSwitch)
            .setOnCheckedChangeListener(null)
        root.findViewById<ExpandableCardView>(R.id.module_card_screenoff)
            .removeOnSwitchChangeListener()

        root.findViewById<SwitchMaterial>(R.id.module_vibrateEnableSwitch).isChecked = false
        root.findViewById<ExpandableCardView>(R.id.module_card_vibrate).setSwitch(false)
        root.findViewById<SwitchMaterial>(R.id.module_vibrateEnableSwitch)
            .setOnCheckedChangeListener(null)
        root.findViewById<ExpandableCardView>(R.id.module_card_vibrate)
            .removeOnSwitchChangeListener()
    }

    /**
     * Central redraw of the screen for amountOfShakesSettings: clears the widgets, sets count
     * chips, sensitivity, screen-off and vibrate state, shows the stored action, then re-attaches
     * all listeners. onResume, every click handler, the seekbar release and each dialog choice
     * call it, so it has to work when repeated.
     */
    private fun loadPrefs(context: Context, root: View) {
        clearPrefs(root)

        // Exactly one of the four count chips ends up checked, the one equal to
        // amountOfShakesSettings.
        root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_2).isChecked =
            (amountOfShakesSettings == 2)
        root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_3).isChecked =
            (amountOfShakesSettings == 3)
        root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_4).isChecked =
            (amountOfShakesSettings == 4)
        root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_5).isChecked =
            (amountOfShakesSettings == 5)


        // Sensitivity picks the label band: below 7 the first text; 6 is already taken by the
        // first test, so the middle band covers 7 to 12; above 12 the last. E.g. 12 gives the
        // normal text, 13 the very-sensitive one.
        if (currentModulePreferences.sensitivity < 7) {
            root.findViewById<TextView>(R.id.module_title_sensitivity).text =
                context.resources.getString(
                    R.string.sensitivity_,
                    context.resources.getString(R.string.not_so_sensitive)
                )
        } else if (currentModulePreferences.sensitivity in 6..12) {
            root.findViewById<TextView>(R.id.module_title_sensitivity).text =
                context.resources.getString(
                    R.string.sensitivity_,
                    context.resources.getString(R.string.normal_sensitive)
                )
        } else {
            root.findViewById<TextView>(R.id.module_title_sensitivity).text =
                context.resources.getString(
                    R.string.sensitivity_,
                    context.resources.getString(R.string.very_sensitive)
                )
        }
        // Setting progress from code does not write to the preferences, because the seekbar
        // listener stores a value only in onStopTrackingTouch.
        root.findViewById<AppCompatSeekBar>(R.id.module_seekbar_sensitivity).progress =
            currentModulePreferences.sensitivity

        root.findViewById<SwitchMaterial>(R.id.module_ScreenOffEnableSwitch).isChecked =
            currentModulePreferences.screenOffBehaviourEnabled
        root.findViewById<ExpandableCardView>(R.id.module_card_screenoff)
            .setSwitch(currentModulePreferences.screenOffBehaviourEnabled)
        // Hands the card background, its text view and the stored flag to the base class's
        // revealingCircleAnimationOnView, so the card's look follows the setting on every redraw.
        revealingCircleAnimationOnView(
            context,
            root.findViewById(R.id.module_ScreenOffEnableCard_background_color),
            root.findViewById(R.id.module_ScreenOffEnableText),
            currentModulePreferences.screenOffBehaviourEnabled
        )

        root.findViewById<SwitchMaterial>(R.id.module_vibrateEnableSwitch).isChecked =
            currentModulePreferences.vibrateOnActionEnabled
        root.findViewById<ExpandableCardView>(R.id.module_card_vibrate)
            .setSwitch(currentModulePreferences.vibrateOnActionEnabled)
        revealingCircleAnimationOnView(
            context,
            root.findViewById(R.id.module_vibrateEnableCard_background_color),
            root.findViewById(R.id.module_vibrateEnableText),
            currentModulePreferences.vibrateOnActionEnabled
        )


        // The string template turns a null getAction result into the text "null", which matches
        // none of the prefixes below, so an empty slot leaves every action widget as cleared.
        val pref = "${currentModulePreferences.getAction(amountOfShakesSettings.toString())}"

        // The stored action is only shown while ModuleManager reports the module as enabled; the
        // listeners below are attached either way.
        if (ModuleManager.getModuleStatus(context, "cometin_shakeactions")) {

            // Stored actions use prefixes: "button_" names a hardware button, names from
            // LIST_ACTIONS_PREFS are actions, and "app_" plus an application label marks an app
            // launch. The app branch is tested last, but the two action branches exclude "app_"
            // values. E.g. "app_My action_tool" skips both action branches and is shown as an app.
            if (pref.contains("button_")) {
                when (pref) {
                    "button_back" -> root.findViewById<Chip>(R.id.module_button_chip_back).isChecked =
                        true
                    "button_home" -> root.findViewById<Chip>(R.id.module_button_chip_home).isChecked =
                        true
                    "button_recents" -> root.findViewById<Chip>(R.id.module_button_chip_recents).isChecked =
                        true
                    "button_power" -> root.findViewById<Chip>(R.id.module_button_chip_power).isChecked =
                        true
                }
            } else if (!pref.startsWith("app_") && pref.contains("accessibilityAction_")) {
                // Both action branches do the same thing: map the stored name back to its display
                // name and show it in the action subtitle.
                val actionReverseLookedUp = actionReverseLookup(context, pref)
                root.findViewById<TextView>(R.id.module_ActionSubText).text =
                    context.resources.getString(R.string.action_current, actionReverseLookedUp)
            } else if (!pref.startsWith("app_") && pref.contains("action_")) {
                val actionReverseLookedUp = actionReverseLookup(context, pref)
                root.findViewById<TextView>(R.id.module_ActionSubText).text =
                    context.resources.getString(R.string.action_current, actionReverseLookedUp)
            } else if (pref.contains("app_")) {
                // Keeps the part after the first underscore, which is the one in the "app_"
                // prefix: "app_My_App" shows "My_App". The branch is only reached when pref
                // contains "app_", so an underscore is always found.
                val index = (pref.indexOf('_'))
                var last: String? = null
                if (index != -1) {
                    last = pref.substring(index + 1)
                }
                root.findViewById<TextView>(R.id.module_LaunchappSubText).text =
                    context.resources.getString(R.string.app_current, last)
            }
        }
        // Listeners go on last, after every widget state above has been set from code.
        setOnClickListener(context, root); setSwitchListeners(context, root); setSeekbarListener(
            context,
            root
        )
    }

    /**
     * Hardware-button chips store their action under the current count right away. The app and
     * action buttons open dialogs whose choices store and redraw later. The cards flip their flag,
     * and the count chips only change which slot is being edited. Every path ends in loadPrefs,
     * which shows the result for the current slot.
     */
    override fun onClick(p0: View) {
        val context = requireContext()

        when (p0.id) {
            R.id.module_button_chip_home -> currentModulePreferences.setAction(
                "button_home",
                amountOfShakesSettings.toString()
            )
            R.id.module_button_chip_recents -> currentModulePreferences.setAction(
                "button_recents",
                amountOfShakesSettings.toString()
            )
            R.id.module_button_chip_back -> currentModulePreferences.setAction(
                "button_back",
                amountOfShakesSettings.toString()
            )
            R.id.module_button_chip_power -> currentModulePreferences.setAction(
                "button_power",
                amountOfShakesSettings.toString()
            )
            // The dialog opens and the loadPrefs below runs at once; the chosen app is stored and
            // redrawn later through setAppLaunch.
            R.id.module_choose_app_button -> showApps(context, rootView)
            R.id.module_choose_action_button -> showActionList(context, rootView)
            // The cards pass no value, so the toggle flips the stored flag.
            R.id.module_ScreenOffEnableCard -> toggleScreenoff()
            R.id.module_vibrateEnableCard -> toggleVibrate()
            // The flag is written first so that the simple-mode screen and any later onCreateView
            // see advanced mode as off.
            R.id.module_shakeactions_advanced_num_simple_mode -> {
                currentModulePreferences.advancedModeEnabled = false
                (activity as ModuleActivity).navigateToModule("", CometinR.id.nav_module_shakeactions)
            }
            // Changing the count writes nothing; the loadPrefs below then shows whatever the newly
            // selected slot holds.
            R.id.module_shakeactions_advanced_num_2 -> {
                amountOfShakesSettings = 2
            }
            R.id.module_shakeactions_advanced_num_3 -> {
                amountOfShakesSettings = 3
            }
            R.id.module_shakeactions_advanced_num_4 -> {
                amountOfShakesSettings = 4
            }
            R.id.module_shakeactions_advanced_num_5 -> {
                amountOfShakesSettings = 5
            }
        }

        loadPrefs(context, rootView)
    }


    // A long press clears the shake action
    override fun onLongClick(p0: View): Boolean {
        // The literal keys equal amountOfShakesSettings.toString() for the same count, e.g. "4" is
        // the key 4 produces, so the slot cleared here is the one setAction writes to. The
        // selected count itself does not change.
        val context = requireContext()

        when (p0.id) {
            R.id.module_shakeactions_advanced_num_2 -> {
                currentModulePreferences.clearAction("2")
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.cleared_slot_s, "2"),
                    Toast.LENGTH_SHORT
                ).show()
            }
            R.id.module_shakeactions_advanced_num_3 -> {
                currentModulePreferences.clearAction("3")
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.cleared_slot_s, "3"),
                    Toast.LENGTH_SHORT
                ).show()
            }
            R.id.module_shakeactions_advanced_num_4 -> {
                currentModulePreferences.clearAction("4")
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.cleared_slot_s, "4"),
                    Toast.LENGTH_SHORT
                ).show()
            }
            R.id.module_shakeactions_advanced_num_5 -> {
                currentModulePreferences.clearAction("5")
                Toast.makeText(
                    context,
                    context.resources.getString(R.string.cleared_slot_s, "5"),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
        // Redraws the current slot, which shows the cleared state only if the pressed chip is the
        // selected count.
        loadPrefs(context, rootView)
        // Returning true reports the long press as consumed.
        return true
    }

    /**
     * Pairs with the registration at the end of onResume, so preference changes only trigger
     * redraws while the fragment is resumed.
     */
    override fun onPause() {
        super.onPause()
        modulePrefs?.unregisterOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * Also called directly by the toggle methods, the permission dialog's dismissal and
     * prefListener, so every step here must be repeatable; each call redraws the whole screen and
     * registers the listener again.
     */
    override fun onResume() {
        super.onResume()
        setMainUIElements(
            requireContext(),
            rootView.findViewById<NestedScrollView>(R.id.module_content_root_NSV)
        )

        // Runs before the module check, so the permission warning updates even while the module is
        // disabled.
        checkForPermissions(requireContext(), rootView)

        if (ModuleManager.getModuleStatus(requireContext(), "cometin_shakeactions")) {
            // The module-disabled dialog is dismissed only when isModuleDisabledDialogInitialized
            // reports true.
            if (isModuleDisabledDialogInitialized()) {
                moduleDisabledDialog.dismiss()
            }

            // While the module is disabled, neither loadPrefs nor setFab runs, so widgets and
            // listeners keep whatever state they had before.
            loadPrefs(requireContext(), rootView)
            setFab(requireContext(), rootView)
        }

        // The flag is set by the permission dialog's grant button; on the next resume the service
        // check runs once and the flag is cleared so later resumes skip it.
        if (returnsFromPermissionScreen) {
            checkIfModuleCouldBeDisabled(requireContext(), rootView)
            returnsFromPermissionScreen = false
        }

        // Registered last, so the preference writes made during this redraw happen while
        // prefListener is not attached.
        modulePrefs?.registerOnSharedPreferenceChangeListener(prefListener)
    }

    // If the module is enabled but its service is not running (e.g. after a crash),
    // disable the module and offer to enable it again.
    private fun checkIfModuleCouldBeDisabled(context: Context, root: View) {
        // Disables only when both hold: ModuleManager reports the module as enabled and
        // ShakeDetectorService is not among the running services.
        if (!checkIfServiceIsRunning(context) && ModuleManager.getModuleStatus(
                context,
                "cometin_shakeactions"
            )
        ) {
            // The module is disabled before the snackbar appears; its Enable action calls
            // bootEnableModule only if enableModule returns true.
            Services.stopAndDisableModule(context, false)
            snackbar =
                Snackbar.make(
                    root, context.getString(CometinR.string.module_disabled_crashed),
                    Snackbar.LENGTH_LONG
                )
                    .setAction(context.getString(CometinR.string.enable)) {
                        if (Services.enableModule(activity, context)) {
                            Services.bootEnableModule(context)
                        }
                    }
            snackbar!!.show()
        }
    }

    /**
     * Adds the module-not-working title and description through the base class's addAnnouncement;
     * called once from onCreateView.
     */
    private fun setAnnouncement(context: Context, root: View) {
        addAnnouncement(
            context,
            root,
            context.resources.getString(R.string.module_not_working),
            context.resources.getString(R.string.module_not_working_desc)
        )
    }

    /**
     * Asks ServiceTools whether ShakeDetectorService is running; the result drives the disable
     * path in checkIfModuleCouldBeDisabled.
     */
    private fun checkIfServiceIsRunning(context: Context): Boolean {
        return ServiceTools.isMyServiceRunning(context, ShakeDetectorService::class.java)
    }

    /**
     * The title is formatted with the number of missing permissions from checkMinimalPermissions.
     * The grant button sets returnsFromPermissionScreen before calling grantPermissions, so the
     * next onResume re-checks the service.
     */
    private fun permissionsRequiredDialog(context: Context) {
        val alertDialog = AlertDialog.Builder(context).create()
        alertDialog.setTitle(
            context.getString(
                CometinR.string.permissions_required,
                checkMinimalPermissions(context)
            )
        )
        alertDialog.setMessage(context.getString(CometinR.string.permissions_required_desc))

        alertDialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            context.getString(CometinR.string.grant_permissions)
        ) { _: DialogInterface?, _: Int ->
            returnsFromPermissionScreen = true
            grantPermissions()
        }

        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            context.getString(CometinR.string.cancel)
        ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }

        // Dialog buttons only exist once the dialog is shown, so their colors are set in the show
        // listener rather than right after setButton.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
        }
        alertDialog.show()

        // Attached after show but still in place before any dismissal; every way of closing the
        // dialog runs onResume to redraw the screen.
        alertDialog.setOnDismissListener {
            onResume()
        }
    }


    /**
     * The warning card shows only when at least one permission is missing. Its click target is a
     * card looked up through the hosting activity; when the fragment has no activity the safe
     * calls attach nothing. A tap opens the permission dialog and redraws the screen.
     */
    private fun checkForPermissions(context: Context, root: View) {
        if (checkMinimalPermissions(context) > 0) {
            root.findViewById<View>(R.id.module_warning_card_include).visibility = View.VISIBLE
            activity?.findViewById<MaterialCardView>(CometinR.id.module_warning_card_sub)
                ?.setOnClickListener {
                    permissionsRequiredDialog(context)
                    loadPrefs(context, root)
                }
        } else {
            root.findViewById<View>(R.id.module_warning_card_include).visibility = View.GONE
        }
    }

    /**
     * The anonymous listener keeps its own running value: set at touch start, updated during the
     * drag, and written to the preferences only on release, clamped to at least 2. E.g. a drag to
     * 0 stores 2; the loadPrefs call then puts the bar back at 2 and shows the lowest label.
     * loadPrefs replaces this listener each time it runs.
     */
    private fun setSeekbarListener(context: Context, root: View) {
        root.findViewById<AppCompatSeekBar>(R.id.module_seekbar_sensitivity)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                var sensitivity = 0

                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    this.sensitivity = progress
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) { sensitivity = seekBar.progress }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    if (sensitivity < 2) {
                        sensitivity = 2
                    }

                    currentModulePreferences.sensitivity = sensitivity
                    loadPrefs(context, root)
                }

            })
    }

    /**
     * Must run before anything reads currentModulePreferences. The modules preference file is
     * opened separately so prefListener can watch it for changes.
     */
    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
        modulePrefs =
            context.getSharedPreferences(context.getString(CometinR.string.PREF_modules), Context.MODE_PRIVATE)
    }

    /**
     * LIST_ACTIONS_PREFS and LIST_ACTIONS_NAMES are read as parallel arrays: the display name sits
     * at the same index as its stored name. The loop keeps the last matching index, so with a
     * duplicate name the later entry wins.
     */
    private fun actionReverseLookup(context: Context, actionPrefName: String): String {
        val actionPrefNames =
            context.resources.getStringArray(R.array.LIST_ACTIONS_PREFS)

        var lookedUpActionName: Int = -1

        var index = 0
        for (action in actionPrefNames) {
            if (context.resources.getStringArray(R.array.LIST_ACTIONS_PREFS)[index] == actionPrefName) {
                lookedUpActionName = index
            }
            index++
        }

        return resources.getStringArray(R.array.LIST_ACTIONS_NAMES)[lookedUpActionName]
    }

    /**
     * Labels and package names come from two separate calls to getpkgAppsList with the same query
     * and sort, so position item in the label list is expected to match the same position in the
     * package list. Picking an app opens a second dialog listing that package's activities.
     */
    private fun showApps(context: Context, root: View) {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)

        alertDialog.setTitle(context.getString(R.string.select_app))
        val allApps = listAllApps(context)
        val allAppNames = listAllPackagenames(context)

        alertDialog.setNegativeButton(context.resources.getString(CometinR.string.cancel)) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }

        alertDialog.setAdapter(allApps) { _: DialogInterface?, item: Int ->
            showActivities(context, root, allAppNames.getItem(item))
        }

        alertDialog.show().getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
    }

    /**
     * Lists the activity class names of the chosen package. The neutral button stores an empty
     * activity name for that package; picking a row stores the selected class name. Both paths end
     * in setAppLaunch, which stores the choice and redraws.
     */
    private fun showActivities(context: Context, root: View, pkgname: String?) {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)

        alertDialog.setTitle(context.getString(R.string.select_activity))
        val allActivities = listAllActivities(context, pkgname!!)

        alertDialog.setNegativeButton(context.resources.getString(CometinR.string.cancel)) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }

        alertDialog.setNeutralButton(context.resources.getString(R.string.default_activity)) { dialog: DialogInterface, _: Int ->
            setAppLaunch(context, "", pkgname, root)
            dialog.dismiss()
        }

        alertDialog.setAdapter(allActivities) { _: DialogInterface?, item: Int ->
            val selectedActivity = allActivities.getItem(item)!!
            setAppLaunch(context, selectedActivity, pkgname, root)
        }

        alertDialog.show().getButton(DialogInterface.BUTTON_NEUTRAL)
            .setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
    }

    /**
     * Rows show LIST_ACTIONS_NAMES, while the value stored is the entry at the same index in
     * LIST_ACTIONS_PREFS, so the two arrays must stay the same length and order.
     */
    private fun showActionList(context: Context, root: View) {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)

        alertDialog.setTitle(context.getString(R.string.select_action))
        val allActions = ArrayAdapter<String>(
            context,
            R.layout.shakeactionsfragment_list,
            context.resources.getStringArray(R.array.LIST_ACTIONS_NAMES)
        )

        alertDialog.setNegativeButton(context.resources.getString(CometinR.string.cancel)) { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }

        alertDialog.setAdapter(allActions) { _: DialogInterface?, item: Int ->
            val actionPrefName =
                context.resources.getStringArray(R.array.LIST_ACTIONS_PREFS)[item]
            setAction(context, actionPrefName, root)
        }

        alertDialog.show().getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
    }

    private fun grantPermissions() {
        return
    }

    /**
     * Stores three values under the same count key: the action "app_" plus the application label,
     * the activity and the package. E.g. an app labelled Maps on count 3 gives the action
     * "app_Maps" under "3", which loadPrefs shows as "Maps".
     */
    private fun setAppLaunch(
        context: Context,
        selectedActivity: String,
        selectedPackageName: String,
        root: View
    ) {

        val packageManager = context.packageManager
        val applicationInfo =
            packageManager.getApplicationInfo(
                selectedPackageName,
                PackageManager.GET_META_DATA
            )
        val applicationName = packageManager.getApplicationLabel(applicationInfo)
        currentModulePreferences.setAction(
            "app_$applicationName",
            amountOfShakesSettings.toString()
        )
        currentModulePreferences.setActivity(selectedActivity, amountOfShakesSettings.toString())
        currentModulePreferences.setPackageName(
            selectedPackageName,
            amountOfShakesSettings.toString()
        )
        loadPrefs(context, root)
    }

    /**
     * The action is stored before the accessibility check, so it is kept whether or not the dialog
     * appears. A name found in LIST_ACTIONS_PREFS is looked up at the same index in
     * LIST_ACTIONS_USE_ACCESSIBILITY, and a 1 there marks it as needing the accessibility service.
     */
    private fun setAction(context: Context, actionPrefName: String, root: View) {
        currentModulePreferences.setAction(actionPrefName, amountOfShakesSettings.toString())

        if (context.resources.getStringArray(R.array.LIST_ACTIONS_PREFS).contains(actionPrefName)) {
            if (context.resources.getIntArray(R.array.LIST_ACTIONS_USE_ACCESSIBILITY)[context.resources.getStringArray(
                    R.array.LIST_ACTIONS_PREFS
                ).indexOf(actionPrefName)] == 1
            ) {
                requiresAccessibilityDialog(context)
            }
        }
        loadPrefs(context, root)
    }

    /**
     * Shown only when Permissions.amIAccessibilityService returns false; the grant button opens
     * the system accessibility settings screen, and the negative button just closes the dialog.
     */
    private fun requiresAccessibilityDialog(context: Context) {
        if (!Permissions.amIAccessibilityService(context, false)) {
            val alertDialog = AlertDialog.Builder(context).create()
            alertDialog.setTitle(context.getString(R.string.accessibility_service_required))
            alertDialog.setMessage(context.getString(R.string.accessibility_required_desc))

            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                context.getString(CometinR.string.grant_permissions)
            ) { _: DialogInterface?, _: Int ->
                val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                startActivity(intent)
            }

            alertDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                context.getString(CometinR.string.cancel)
            ) { dialog: DialogInterface, _: Int -> dialog.dismiss() }

            alertDialog.setOnShowListener {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
            }
            alertDialog.show()
        }
    }

    /**
     * Adds the class name of every activity the package declares. For an unknown package the
     * exception is printed and the empty adapter is returned, so the dialog shows no rows.
     */
    private fun listAllActivities(context: Context, pkgname: String): ArrayAdapter<String> {
        val packageManager = context.packageManager
        val returnList = ArrayAdapter<String>(context, R.layout.shakeactionsfragment_list)
        try {
            val info = packageManager.getPackageInfo(pkgname, PackageManager.GET_ACTIVITIES)
            val activities = info.activities
            for (aInfo in activities) {
                returnList.add(aInfo.name)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return returnList
    }

    /**
     * Returns launcher entries (ACTION_MAIN with CATEGORY_LAUNCHER); an app with several launcher
     * activities appears once per activity.
     */
    private fun getpkgAppsList(context: Context): List<ResolveInfo> {
        val allAppsIntent = Intent(Intent.ACTION_MAIN, null)
        allAppsIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val appList =
            context.packageManager.queryIntentActivities(allAppsIntent, 0)
        val packageItemDisplayNameComparator =
            PackageItemInfo.DisplayNameComparator(context.packageManager)
        // Compares the owning applications, not the activities, so entries sort by application
        // display name.
        appList.sortWith(Comparator { lhs, rhs ->
            val lhsApplicationInfo = lhs?.activityInfo?.applicationInfo
            val rhsApplicationInfo = rhs?.activityInfo?.applicationInfo
            packageItemDisplayNameComparator.compare(lhsApplicationInfo, rhsApplicationInfo)
        })
        return appList
    }

    /**
     * Each row is the launcher activity's own label, while the order comes from the application
     * names used in getpkgAppsList.
     */
    private fun listAllApps(context: Context): ArrayAdapter<String> {
        val returnList = ArrayAdapter<String>(context, R.layout.shakeactionsfragment_list)
        for (ri in getpkgAppsList(context)) {
            try {
                returnList.add(ri.activityInfo.loadLabel(context.packageManager).toString())
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        return returnList
    }

    /**
     * Built in the same order as listAllApps, so showApps can read the package at the same
     * position as the chosen label.
     */
    private fun listAllPackagenames(context: Context): ArrayAdapter<String> {
        val returnList = ArrayAdapter<String>(context, R.layout.shakeactionsfragment_list)
        for (ri in getpkgAppsList(context)) {
            try {
                returnList.add(ri.activityInfo.packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        return returnList
    }

    /**
     * Any key change in the modules preference file triggers a full onResume redraw. The listener
     * lives in a field so the same instance is registered and unregistered, and because
     * SharedPreferences keeps only a weak reference to its listeners, this field is what keeps it
     * from being collected.
     */
    private val prefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _: SharedPreferences?, _: String? ->
            onResume()
        }

    private fun checkMinimalPermissions(context: Context): Int {
        return 0
    }
}
