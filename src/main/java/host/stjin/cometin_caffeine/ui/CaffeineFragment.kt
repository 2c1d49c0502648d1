/*
 * Drives the settings screen for the caffeine module, which runs a TimerService and can optionally
 * turn the screen off. onCreateView inflates the layout, passes the root view and FAB to the base
 * fragment, and creates the preference objects. After that, onResume rebuilds the controls from
 * the turnOffScreen preference and from whether TimerService is running. The FAB and the
 * screen-off card share one onClick handler, and enabling screen-off first requires active device
 * admin for BasicDeviceAdminReceiver. While the fragment is resumed, any change to the
 * module-state preferences calls onResume again, so the screen follows changes made elsewhere.
 */
package host.stjin.cometin_caffeine.ui

import android.app.admin.DevicePolicyManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R as CometinR
import host.stjin.cometin._parallel.receiver.BasicDeviceAdminReceiver
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.ServiceTools
import host.stjin.cometin_caffeine.R
import host.stjin.cometin_caffeine._BOOT.Services
import host.stjin.cometin_caffeine.prefs.ModulePrefs
import host.stjin.cometin_caffeine.service.TimerService
import host.stjin.expandablecardview.ExpandableCardView

/**
 * The fragment is its own View.OnClickListener, so the FAB and the screen-off card are both
 * handled in onClick, which switches on the view id.
 */
class CaffeineFragment : BaseSplitFragment("cometin_caffeine"), View.OnClickListener {

    /**
     * Shared preferences holding the module states
     */
    private var modulePrefs: SharedPreferences? = null


    /**
     * Module Specific Variables for easy retrieval of module preferences
     */
    private lateinit var currentModulePreferences: ModulePrefs


    /**
     * Order matters: setValues must store the root view before the base setup and onResume use it.
     * setPrefs must also run here, because onResume reads the lateinit currentModulePreferences
     * and would throw if it were not set yet.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.caffeine_fragment, container, false)
        setValues(view)
        abstractInitViews(view)
        setPrefs(requireContext())
        checkIfModuleCouldBeDisabled(requireContext(), view)
        return view
    }

    /**
     * Reloads the UI whenever a preference changes
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, s -> onResume() }

    /**
     * Hands the base fragment its insets, the changelog text, the bottom app bar views and the
     * version string shown in the module info sheet.
     */
    private fun abstractInitViews(root: View) {
        setDefaultInsets()
        // Set module changelog
        setChangelog(requireContext().resources.getString(R.string.module_changelog))
        // Init bottom sheet
        initBottomSheet(
            requireContext(),
            root,
            root.findViewById(R.id.module_BottomAppBar),
            root.findViewById(R.id.module_BottomAppBar_ModuleInfo),
            "1.0.3"
        )
    }


    /**
     * Stores the root view, the FAB and the parent layout for the base fragment.
     */
    private fun setValues(root: View) {
        rootView = root
        module_fab = root.findViewById(R.id.module_fab)
        parentView = root.findViewById(R.id.fragment_module_CL)
    }


    /**
     * Show the fab
     */
    private fun setFab(rootView: View) {
        val fab: ExtendedFloatingActionButton = rootView.findViewById(R.id.module_fab)
        fab.show()
    }


    /**
     * Enables module, returns true if successful and false if failed
     */
    private fun enableModule(): Boolean {
        // When Services.enableModule fails, onResume redraws the screen so the controls show the
        // state that did not change, and false is returned to the caller.
        return if (Services.enableModule(this.activity, requireContext())) {
            Services.bootEnableModule(requireContext())
            true
        } else {
            onResume()
            false
        }
    }

    private fun setSwitchListeners(context: Context, rootView: View) {
        // The card's switch is enabled again here because clearPrefs disables it. The isPressed
        // check passes only user touches, so the programmatic setSwitch in loadPrefs does not
        // toggle the preference.
        rootView.findViewById<ExpandableCardView>(R.id.module_card_caffeineScreenOff).setSwitchEnabled(true)
        rootView.findViewById<ExpandableCardView>(R.id.module_card_caffeineScreenOff)
            .setOnSwitchChangeListener { materialSwitch, isChecked ->
                if (materialSwitch?.isPressed!!) {
                    toggleTurnScreenOff(context, isChecked, rootView)
                    onResume()
                }
            }
        // A second switch for the same setting. It goes through the same isPressed filter, and it
        // passes its checked state as an explicit value, so both controls set the preference
        // rather than flip it.
        rootView.findViewById<SwitchMaterial>(R.id.module_caffeineScreenOffEnableSwitch).isEnabled = true
        rootView.findViewById<SwitchMaterial>(R.id.module_caffeineScreenOffEnableSwitch).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(p0: CompoundButton, p1: Boolean) {
                    if (p0.isPressed) {
                        toggleTurnScreenOff(context, p1, rootView)
                        onResume()
                    }
                }
            }
        )

    }


    /**
     * With an overrideValue, that value is applied; with null, the current value is flipped. For
     * example, if it is null, turnOffScreen is false and admin is active, the value becomes true.
     * Turning it on works only when canLock succeeds; otherwise the preference stays false and the
     * admin dialog appears. Turning it off then runs checkIfModuleCouldBeDisabled.
     */
    private fun toggleTurnScreenOff(context: Context, overrideValue: Boolean? = null, rootView: View) {
        if (overrideValue != null) {
            if (overrideValue) {
                if (canLock(context)) {
                    // onResume reloads the controls so both switches and the revealing circle show
                    // the new value.
                    currentModulePreferences.turnOffScreen = true
                    onResume()
                }
            } else {
                currentModulePreferences.turnOffScreen = false
                checkIfModuleCouldBeDisabled(context, rootView)
            }
        } else if (!currentModulePreferences.turnOffScreen) {
            if (canLock(context)) {
                currentModulePreferences.turnOffScreen = true
                onResume()
            }
        } else {
            currentModulePreferences.turnOffScreen = false
            checkIfModuleCouldBeDisabled(context, rootView)
        }
    }

    /**
     * Attaches the fragment itself as the click listener, so both views are handled in onClick.
     */
    private fun setOnClickListener(rootView: View) {
        //Setup listener
        rootView.findViewById<MaterialCardView>(R.id.module_caffeineScreenOffEnableCard).setOnClickListener(this)
        rootView.findViewById<ExtendedFloatingActionButton>(R.id.module_fab).setOnClickListener(this)
    }


    /**
     * Runs before any programmatic state change in loadPrefs. With listeners removed and the
     * switches disabled, setting isChecked or setSwitch cannot call toggleTurnScreenOff again.
     */
    private fun clearPrefs(rootView: View) {
        // Clear listener
        rootView.findViewById<ExpandableCardView>(R.id.module_card_caffeineScreenOff).removeOnSwitchChangeListener()
        rootView.findViewById<ExpandableCardView>(R.id.module_card_caffeineScreenOff).setSwitchEnabled(false)
        rootView.findViewById<SwitchMaterial>(R.id.module_caffeineScreenOffEnableSwitch).setOnCheckedChangeListener(null)
        rootView.findViewById<SwitchMaterial>(R.id.module_caffeineScreenOffEnableSwitch).isEnabled = false
    }

    /**
     * Order matters: clearPrefs detaches the listeners, the controls are set from turnOffScreen,
     * the FAB label is chosen, and only then are the listeners attached again.
     */
    private fun loadPrefs(context: Context, rootView: View) {
        clearPrefs(rootView)
        rootView.findViewById<SwitchMaterial>(R.id.module_caffeineScreenOffEnableSwitch).isChecked =
            currentModulePreferences.turnOffScreen
        rootView.findViewById<ExpandableCardView>(R.id.module_card_caffeineScreenOff).setSwitch(currentModulePreferences.turnOffScreen)
        val revealingCircle = rootView.findViewById<View>(R.id.module_caffeineScreenOffEnableCard_background_color)
        val revealingcircleText = rootView.findViewById<TextView>(R.id.module_caffeineScreenOffEnableText)
        // Animates the circle behind the enable card and its text to the on or off state of
        // turnOffScreen.
        revealingCircleAnimationOnView(
            context,
            revealingCircle,
            revealingcircleText,
            currentModulePreferences.turnOffScreen
        )
        // The FAB label follows whether TimerService is running: stop while it runs, start when it
        // does not.
        if (checkIfServiceIsRunning(context)) {
            rootView.findViewById<ExtendedFloatingActionButton>(R.id.module_fab).text = context.resources.getString(R.string.stop_caffeine)
        } else {
            rootView.findViewById<ExtendedFloatingActionButton>(R.id.module_fab).text = context.resources.getString(R.string.start_caffeine)
        }
        setOnClickListener(rootView)
        setSwitchListeners(context, rootView)
    }

    /**
     * The listener is removed here and added again in onResume, so preference changes reload the
     * UI only while the fragment is in the foreground.
     */
    override fun onPause() {
        super.onPause()

        // Handles listening preference changes
        if (modulePrefs != null) {
            modulePrefs!!.unregisterOnSharedPreferenceChangeListener(prefListener)
        }
    }

    /**
     * Serves as the refresh routine for the whole screen, and toggles, clicks and the preference
     * listener all call it. The controls and FAB are loaded only while ModuleManager reports the
     * module as enabled.
     */
    override fun onResume() {
        super.onResume()

        // Set MainUI elements
        setMainUIElements(requireContext(), rootView.findViewById(R.id.module_content_root_NSV))

        // Load the UI if the module is enabled
        if (ModuleManager.getModuleStatus(requireContext(), "cometin_caffeine")) {
            // Once the module is enabled, any dialog that says it is disabled is no longer needed.
            if (isModuleDisabledDialogInitialized()) {
                moduleDisabledDialog.dismiss()
            }

            // Sets the preferences toggles and ui
            loadPrefs(requireContext(), rootView)

            // Show the FAB
            setFab(rootView)
        }

        // Checks if the module should be disabled after returning from the permission screen
        if (returnsFromPermissionScreen) {
            // After coming back from a permission screen, the module may be marked enabled even
            // though its service is not running, so it is checked again once and the flag is
            // reset.
            checkIfModuleCouldBeDisabled(requireContext(), rootView)
            returnsFromPermissionScreen = false
        }

        // Handles listening preference changes
        if (modulePrefs != null) {
            // Registering on each resume pairs with the unregister call in onPause.
            modulePrefs!!.registerOnSharedPreferenceChangeListener(prefListener)
        }
    }

    /**
     * Disables the module and offers to enable it again if it is enabled while its service is not running
     */
    private fun checkIfModuleCouldBeDisabled(context: Context, rootView: View) {
        // Acts only when TimerService is not running but ModuleManager still reports the module as
        // enabled. It then stops and disables the module and shows a snackbar whose action tries
        // to enable it again.
        if (!checkIfServiceIsRunning(context)) {
            // Service is not running. We do not know why it was turned off, but if the module was enabled we can be sure it wasn't disabled through settings
            if (ModuleManager.getModuleStatus(context, "cometin_caffeine")) {
                Services.stopAndDisableModule(context, false)
                snackbar = Snackbar.make(
                    rootView,
                    context.getString(CometinR.string.module_disabled_crashed),
                    Snackbar.LENGTH_LONG
                ).setAction(context.getString(CometinR.string.enable), object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // bootEnableModule runs only if enableModule reports success.
                        if (Services.enableModule(this@CaffeineFragment.activity, context)) {
                            Services.bootEnableModule(context)
                        }
                    }
                })
                snackbar!!.show()
            }
        }
    }

    /**
     * Being "running" is defined as TimerService running, as reported by ServiceTools.
     */
    private fun checkIfServiceIsRunning(context: Context): Boolean {
        return ServiceTools.isMyServiceRunning(context, TimerService::class.java)
    }

    private fun checkMinimalPermissions(): Int {
        return 0
    }


    /**
     * The FAB stops the module when TimerService is running and otherwise tries to enable it. The
     * card flips screen-off with no explicit value. loadPrefs then redraws the controls after
     * either click.
     */
    override fun onClick(p0: View) {
        val context = requireContext()
        when (p0.id) {
            R.id.module_fab -> {
                if (checkIfServiceIsRunning(context)) {
                    Services.stopAndDisableModule(context)
                } else {
                    if (enableModule()) {
                        // Runs only if enableModule returned true.
                        Services.bootEnableModule(context)
                    }
                }
            }
            R.id.module_caffeineScreenOffEnableCard -> {
                toggleTurnScreenOff(context, rootView = rootView)
            }
        }
        loadPrefs(context, rootView)
    }

    /**
     * Returns whether BasicDeviceAdminReceiver is an active device admin. When it is not, the
     * method also shows the permission dialog, so callers get false and a prompt together.
     */
    private fun canLock(context: Context): Boolean {
        val deviceManager = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val compName = BasicDeviceAdminReceiver.getComponentName(context)
        val active = deviceManager.isAdminActive(compName)
        return if (active) {
            true
        } else {
            // Can't lock, ask for device admin permission
            cannotLockAlert(context)
            false
        }
    }

    /**
     * Explains that locking needs device admin. The positive button opens the settings screen for
     * it, and the negative button only closes the dialog.
     */
    private fun cannotLockAlert(context: Context) {
        val builder = AlertDialog.Builder(context).create()

        builder.setTitle(context.getString(R.string.onemorething))

        builder.setMessage(context.getString(R.string.cannotlock_desc))

        // Create ok button
        builder.setButton(
            AlertDialog.BUTTON_POSITIVE,
            context.getString(R.string.give_permissions),
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, p1: Int) {
                    // Tries the Settings app's device admin list by explicit component first. If
                    // no activity handles it, startActivity throws ActivityNotFoundException and
                    // the standard add-device-admin request for this receiver is sent instead.
                    val intent = Intent().setComponent(
                        ComponentName(
                            "com.android.settings",
                            "com.android.settings.DeviceAdminSettings"
                        )
                    )
                    try {
                        this@CaffeineFragment.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        // No such Settings screen on this device, ask for the device admin directly
                        this@CaffeineFragment.startActivity(
                            Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, BasicDeviceAdminReceiver.getComponentName(context))
                        )
                    }
                }
            })

        // Create cancel button
        builder.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            context.getString(CometinR.string.cancel),
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, p1: Int) {
                    dialog.dismiss() // Do nothing (closes dialog)
                }
            })

        // The button colors are set in the show listener because AlertDialog's buttons exist only
        // once the dialog is shown.
        builder.setOnShowListener {
            builder.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
            builder.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
        }
        builder.show()
    }

    /**
     * currentModulePreferences holds this module's own settings. modulePrefs is the shared file of
     * module states that the change listener watches.
     */
    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
        // Sets the shared preferences holding the module states
        modulePrefs = context.getSharedPreferences(
            context.getString(CometinR.string.PREF_modules),
            Context.MODE_PRIVATE
        )
    }

}
