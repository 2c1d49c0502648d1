/*
 * Builds and runs the settings screen for the cometin_sync module. onCreateView inflates the
 * layout, hands views to BaseSplitFragment, loads ModulePrefs and the shared modules
 * SharedPreferences, and may offer to disable the module. Each onResume checks the notification
 * listener permission and the Cometin Cloud link before copying stored preferences onto the
 * controls. The notes launcher icon and notification syncing each have a card switch and a plain
 * switch that lead to one toggle method, after which the screen is rebuilt from preferences. A
 * dialog edits a stored set of excluded launcher package names, and a preference listener reruns
 * onResume while the fragment is resumed.
 */
package host.stjin.cometin_sync.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageItemInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R as CometinR
import host.stjin.cometin.cometin_cloud.CometinCloudPreferenceHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.ui.NoSwipeBehavior
import host.stjin.cometin_sync.R
import host.stjin.cometin_sync._BOOT.Services
import host.stjin.cometin_sync.notifications.NotificationHelper
import host.stjin.cometin_sync.prefs.ModulePrefs
import host.stjin.cometin_sync.ui.notes.LaunchNotes
import host.stjin.cometin_sync.ui.notes.NoteManagerActivity
import host.stjin.cometin_sync.utils.ServiceTools
import host.stjin.expandablecardview.ExpandableCardView

/**
 * Implements View.OnClickListener so the switch cards, the exclude-apps button and the fab share
 * one onClick dispatcher. The id passed to BaseSplitFragment is the same one later given to
 * ModuleManager.
 */
class CometinSyncFragment : BaseSplitFragment("cometin_sync"), View.OnClickListener {
    /**
     * Assigned only in setPrefs, which onCreateView calls before anything reads it. Reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var currentModulePreferences: ModulePrefs
    /**
     * Null until setPrefs runs; onResume and onPause register and unregister prefListener on it
     * only when it is non-null.
     */
    private var modulePrefs: SharedPreferences? = null

    override fun onCreateView(
        inflater: LayoutInflater, container:
        ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.cometinsync_fragment, container, false)

        // Must run first, because onResume and onClick read rootView, which is set here.
        setValues(root)

        abstractInitViews(root)

        // Must come before checkIfModuleCouldBeDisabled, which reads currentModulePreferences.
        setPrefs(requireContext())

        checkIfModuleCouldBeDisabled(requireContext())

        setAnnouncement(root)

        return root
    }

    /**
     * Sets up the inherited chrome: it calls setDefaultInsets, sets the changelog text from
     * resources, and passes the bottom app bar views plus a fixed string to initBottomSheet.
     */
    private fun abstractInitViews(root: View) {
        setDefaultInsets()
        setChangelog(requireContext().resources.getString(R.string.module_changelog))
        initBottomSheet(
            requireContext(),
            root,
            root.findViewById(R.id.module_BottomAppBar),
            root.findViewById(R.id.module_BottomAppBar_ModuleInfo),
            "1.2.4"
        )
    }

    /**
     * Fills fields declared in BaseSplitFragment. Later calls such as onResume and onClick reach
     * the layout only through rootView.
     */
    private fun setValues(root: View) {
        this.rootView = root
        this.module_fab = root.findViewById(R.id.module_fab)
        this.parentView = root.findViewById(R.id.fragment_module_CL)

    }

    /**
     * Ties the fab, which opens NoteManagerActivity, to the stored showIcon flag, so it is visible
     * only while the notes icon is on.
     */
    private fun setFab(root: View) {
        if (currentModulePreferences.getShowIcon()) {
            root.findViewById<ExtendedFloatingActionButton>(R.id.module_fab).show()
        } else {
            root.findViewById<ExtendedFloatingActionButton>(R.id.module_fab).hide()
        }
    }

    /**
     * Re-enables the controls that clearPrefs disabled and attaches their listeners. The isPressed
     * checks let only a user touch call a toggle, because loadPrefs sets these same controls from
     * code. After a toggle, onResume is called directly to redraw everything from the stored
     * values.
     */
    private fun setSwitchListeners(context: Context, root: View) {
        root.findViewById<ExpandableCardView>(R.id.module_card_notes).setSwitchEnabled(true)
        root.findViewById<ExpandableCardView>(R.id.module_card_notes).setOnSwitchChangeListener { view, isChecked ->
            if (view?.isPressed!!) {
                // The (programmatic) state change was initialized by the user
                toggleNotesApp(context, isChecked)
                onResume()
            }
        }
        root.findViewById<SwitchMaterial>(R.id.module_notes_app_icon_switch).isEnabled = true
        root.findViewById<SwitchMaterial>(R.id.module_notes_app_icon_switch).setOnCheckedChangeListener { switch, isChecked ->
            if (switch.isPressed) {
                // The (programmatic) state change was initialized by the user
                toggleNotesApp(context, isChecked)
                onResume()
            }
        }

        // The notification sync controls are re-enabled only when no permission is missing;
        // otherwise they stay disabled from clearPrefs.
        if (checkMinimalPermissions() == 0) {
            root.findViewById<ExpandableCardView>(R.id.module_card_notification_sync)
                .setSwitchEnabled(true)
            root.findViewById<ExpandableCardView>(R.id.module_card_notification_sync)
                .setOnSwitchChangeListener { view, isChecked ->
                    if (view?.isPressed!!) {
                        // The (programmatic) state change was initialized by the user
                        toggleNotificationSync(context, isChecked)
                        onResume()
                    }
                }
            root.findViewById<SwitchMaterial>(R.id.module_notification_sync_switch).isEnabled =
                true
            root.findViewById<SwitchMaterial>(R.id.module_notification_sync_switch)
                .setOnCheckedChangeListener { switch, isChecked ->
                    if (switch.isPressed) {
                        // The (programmatic) state change was initialized by the user

                        toggleNotificationSync(context, isChecked)
                        onResume()
                    }
                }
        }
    }


    /**
     * A null overrideValue flips the stored showIcon; a value sets it directly. Both branches
     * switch the LaunchNotes launcher entry.
     */
    private fun toggleNotesApp(context: Context, overrideValue: Boolean? = null) {
        if (overrideValue != null) {
            if (overrideValue) {
                // Turning the icon on depends on Services.enableModule returning true; if it
                // returns false, neither the component state nor showIcon changes.
                if (Services.enableModule(activity, context)) {
                    context.packageManager.setComponentEnabledSetting(
                        ComponentName(context, LaunchNotes::class.java),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP
                    )

                    currentModulePreferences.setShowIcon(true)
                }
            } else {
                // DONT_KILL_APP changes the launcher component's enabled state without stopping
                // the app's process.
                context.packageManager.setComponentEnabledSetting(
                    ComponentName(context, LaunchNotes::class.java),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                currentModulePreferences.setShowIcon(false)
                // With the icon now off, this offers to disable the module if notification sync is
                // also off.
                checkIfModuleCouldBeDisabled(context)
            }
        } else {
            // With no override, the stored value picks the branch: stored false enables the icon,
            // stored true disables it.
            if (!currentModulePreferences.getShowIcon()) {
                if (Services.enableModule(activity, context)) {
                    context.packageManager.setComponentEnabledSetting(
                        ComponentName(context, LaunchNotes::class.java),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP
                    )

                    currentModulePreferences.setShowIcon(true)
                }
            } else {
                context.packageManager.setComponentEnabledSetting(
                    ComponentName(context, LaunchNotes::class.java),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                currentModulePreferences.setShowIcon(false)
                checkIfModuleCouldBeDisabled(context)

            }
        }
    }

    /**
     * Has the same override-or-flip shape as toggleNotesApp. Enabling stores true and posts a test
     * notification without asking Services.enableModule. Disabling stores false, stops the
     * notification listener service and checks whether the module can be disabled.
     */
    private fun toggleNotificationSync(
        context: Context,
        overrideValue: Boolean? = null
    ) {
        if (overrideValue != null) {
            if (overrideValue) {
                currentModulePreferences.setSyncNotifications(true)
                NotificationHelper(context).cometinSyncTestNotification()
            } else {
                currentModulePreferences.setSyncNotifications(false)
                Services.stopNotificationListenerService(context)
                checkIfModuleCouldBeDisabled(context)

            }
        } else {
            if (!currentModulePreferences.getSyncNotifications()) {
                currentModulePreferences.setSyncNotifications(true)
                NotificationHelper(context).cometinSyncTestNotification()

            } else {
                currentModulePreferences.setSyncNotifications(false)
                Services.stopNotificationListenerService(context)
                checkIfModuleCouldBeDisabled(context)

            }
        }
    }

    /**
     * The two switch cards and the exclude-apps button respond to taps only while
     * checkMinimalPermissions returns 0; otherwise their listeners are set to null. The fab always
     * gets a listener.
     */
    private fun setOnClickListener(root: View) {
        if (checkMinimalPermissions() == 0) {
            root.findViewById<MaterialCardView>(R.id.module_notification_sync_switch_card)
                .setOnClickListener(this)

            root.findViewById<MaterialCardView>(R.id.module_notes_app_icon_switch_card)
                .setOnClickListener(this)

            root.findViewById<MaterialButton>(R.id.module_card_notification_sync_exclude_apps_card_button)
                .setOnClickListener(this)
        } else {
            root.findViewById<MaterialCardView>(R.id.module_notification_sync_switch_card)
                .setOnClickListener(null)

            root.findViewById<MaterialCardView>(R.id.module_notes_app_icon_switch_card)
                .setOnClickListener(null)

            root.findViewById<MaterialButton>(R.id.module_card_notification_sync_exclude_apps_card_button)
                .setOnClickListener(null)
        }

        root.findViewById<ExtendedFloatingActionButton>(R.id.module_fab).setOnClickListener(this)
    }


    /**
     * Removes the notification sync listeners and disables all four controls. The notes listeners
     * stay attached but their controls are disabled. It runs before values are set from code, and
     * it runs when Cometin Cloud is not linked, which leaves the screen locked.
     */
    private fun clearPrefs(root: View) {
        root.findViewById<SwitchMaterial>(R.id.module_notification_sync_switch)
            .setOnCheckedChangeListener(null)
        root.findViewById<ExpandableCardView>(R.id.module_card_notification_sync)
            .removeOnSwitchChangeListener()
        root.findViewById<SwitchMaterial>(R.id.module_notification_sync_switch).isEnabled = false
        root.findViewById<ExpandableCardView>(R.id.module_card_notification_sync)
            .setSwitchEnabled(false)

        root.findViewById<ExpandableCardView>(R.id.module_card_notes).setSwitchEnabled(false)
        root.findViewById<SwitchMaterial>(R.id.module_notes_app_icon_switch).isEnabled = false
    }

    /**
     * The order matters: clear first, then set checked states and run the reveal animation from
     * stored values, then re-attach click and switch listeners. Reattaching last means the
     * controls become usable again only at the end.
     */
    private fun loadPrefs(context: Context, root: View) {
        clearPrefs(root)
        root.findViewById<ExpandableCardView>(R.id.module_card_notification_sync)
            .setSwitch(currentModulePreferences.getSyncNotifications())
        root.findViewById<SwitchMaterial>(R.id.module_notification_sync_switch).isChecked =
            currentModulePreferences.getSyncNotifications()
        revealingCircleAnimationOnView(
            context,
            root.findViewById(R.id.module_notification_sync_switch_card_background_color),
            root.findViewById(R.id.module_notification_sync_switch_text),
            currentModulePreferences.getSyncNotifications()
        )

        root.findViewById<ExpandableCardView>(R.id.module_card_notes)
            .setSwitch(currentModulePreferences.getShowIcon())
        root.findViewById<SwitchMaterial>(R.id.module_notes_app_icon_switch).isChecked =
            currentModulePreferences.getShowIcon()
        revealingCircleAnimationOnView(
            context,
            root.findViewById(R.id.module_notes_app_icon_switch_card_background_color),
            root.findViewById(R.id.module_notes_app_icon_switch_text),
            currentModulePreferences.getShowIcon()
        )
        setOnClickListener(root)
        setSwitchListeners(context, root)
    }

    /**
     * Every branch falls through to loadPrefs, so the controls always end up matching what was
     * stored. For example, if enableModule refuses, the icon switch returns to off.
     */
    override fun onClick(p0: View) {
        val context = requireContext()
        when (p0.id) {
            R.id.module_notification_sync_switch_card -> {
                toggleNotificationSync(context)
            }

            R.id.module_notes_app_icon_switch_card -> {
                toggleNotesApp(context)
            }

            R.id.module_card_notification_sync_exclude_apps_card_button -> {
                openExcludeAppsDialog(context)
            }

            // Opens NoteManagerActivity only when Services.enableModule returns true.
            R.id.module_fab -> {
                if (Services.enableModule(activity, requireContext())) {
                    val intent = Intent(context, NoteManagerActivity::class.java)
                    startActivity(intent)
                }
            }
        }
        loadPrefs(context, rootView)

    }

    /**
     * Reruns onResume for any key change in modulePrefs. It is live only between onResume and
     * onPause.
     */
    private val prefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            onResume()
        }

    private fun openExcludeAppsDialog(context: Context) {
        showApps(context)
    }

    /**
     * Holds a working copy of the excluded set, so checkbox taps change nothing on disk until a
     * button saves it. The names, checked flags and package names are all built from the same
     * sorted launcher query, so position i describes one launcher entry in each list.
     */
    private fun showApps(context: Context) {
        val selectedApps: MutableSet<String> = currentModulePreferences.getExcludedApps()!!.toMutableSet()

        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.select_apps_to_exclude))
        val appnames = listAllApps(context)
        val selectedAppsBool = listExcludedApps(context)
        val pkgnames = listAllPackagenames(context)
        // Only Save persists the individual checkbox changes made in the dialog.
        builder.setPositiveButton(
            context.resources.getString(R.string.save),
            DialogInterface.OnClickListener { dialog, _ ->
                currentModulePreferences.setExcludedApps(selectedApps)
                dialog.dismiss()
            })
        // The negative button adds every listed package and saves. For example, a stored {a} with
        // listed packages [a, b, c] becomes {a, b, c}.
        builder.setNegativeButton(
            context.resources.getString(R.string.select_all),
            DialogInterface.OnClickListener { _, _ ->
                for (item in pkgnames) {
                    if (!selectedApps.contains(item)) {
                        selectedApps.add(item)
                    }
                }
                currentModulePreferences.setExcludedApps(selectedApps)
            })
        // Removes only packages that appear in the launcher list, so excluded names that are not
        // listed survive. For example, a stored {a, x} with listed packages [a, b] becomes {x}.
        builder.setNeutralButton(
            context.resources.getString(R.string.remove_all),
            DialogInterface.OnClickListener { _, _ ->
                for (item in pkgnames) {
                    if (selectedApps.contains(item)) {
                        selectedApps.remove(item)
                    }
                }
                currentModulePreferences.setExcludedApps(selectedApps)
            })

        // The array both seeds the dialog's checkboxes and is updated in onClick so it follows the
        // user's taps.
        val checkedItems = selectedAppsBool.toBooleanArray()
        builder.setMultiChoiceItems(
            appnames.toTypedArray<CharSequence>(),
            checkedItems,
            object : DialogInterface.OnMultiChoiceClickListener {
                override fun onClick(
                    dialog: DialogInterface,
                    which: Int,
                    isChecked: Boolean
                ) {
                    // The index `which` picks the package name from pkgnames, which relies on the
                    // order being shared with appnames.
                    checkedItems[which] = isChecked
                    if (isChecked) {
                        if (!selectedApps.contains(pkgnames[which])) {
                            selectedApps.add(pkgnames[which])
                        }
                    } else {
                        if (selectedApps.contains(pkgnames[which])) {
                            selectedApps.remove(pkgnames[which])
                        }
                    }
                }
            })

        // builder.show() returns the created dialog; its buttons can only be fetched after it is
        // shown.
        val alert: AlertDialog = builder.show()
        val positiveButton: Button = alert.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
    }

    /**
     * Yields one flag per launcher entry, true when that entry's package is in the stored excluded
     * set. If the stored set is null, every flag is false. A package with several launcher
     * activities gets one flag for each.
     */
    private fun listExcludedApps(context: Context): ArrayList<Boolean> {
        val appNames = ArrayList<Boolean>()
        val pkgAppsList = getpkgAppsList(context)
        val selectedApps: MutableSet<String>? = currentModulePreferences.getExcludedApps()
        for (i in pkgAppsList) {
            try {
                if (selectedApps != null)
                    appNames.add(selectedApps.contains(i.activityInfo.packageName))
                else
                    appNames.add(false)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return appNames
    }

    /**
     * Yields package names in the same sorted order as listAllApps, so names can be matched to
     * labels by position.
     */
    private fun listAllPackagenames(context: Context): ArrayList<String> {
        val appNames = ArrayList<String>()
        val pkgAppsList = getpkgAppsList(context)
        for (i in pkgAppsList) {
            try {
                appNames.add(i.activityInfo.packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return appNames
    }

    /**
     * Queries activities that handle ACTION_MAIN with CATEGORY_LAUNCHER, so apps without a
     * launcher entry never appear in the dialog. The results are sorted by the owning
     * application's display name, not by the activity's own label.
     */
    private fun getpkgAppsList(context: Context): List<ResolveInfo> {
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val list: MutableList<ResolveInfo> =
            context.packageManager.queryIntentActivities(mainIntent, 0)
        val comparator = PackageItemInfo.DisplayNameComparator(context.packageManager)
        // Sort launcher entries by their application's display name
        list.sortWith(Comparator<ResolveInfo?> { obj, other ->
            comparator.compare(
                obj?.activityInfo?.applicationInfo,
                other?.activityInfo?.applicationInfo
            )
        })
        return list
    }


    /**
     * The labels come from each activity's loadLabel and follow the sort order of getpkgAppsList.
     */
    private fun listAllApps(context: Context): ArrayList<String> {
        val appNames = ArrayList<String>()
        val pkgAppsList = getpkgAppsList(context)
        for (i in pkgAppsList) {
            try {
                appNames.add(i.activityInfo.loadLabel(context.packageManager).toString())
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return appNames
    }

    /**
     * Unregisters prefListener, matching the registration in onResume.
     */
    override fun onPause() {
        super.onPause()
        if (modulePrefs != null) {
            modulePrefs!!.unregisterOnSharedPreferenceChangeListener(prefListener)
        }
    }

    /**
     * Rebuilds the screen on every resume. The toggles and prefListener also call it directly.
     */
    override fun onResume() {
        super.onResume()

        setMainUIElements(requireContext(), rootView.findViewById(R.id.module_content_root_NSV))
        // Shows or hides the permission warning card before the cloud check, so it appears even
        // when the module UI stays locked.
        checkForPermissions(requireContext(), rootView)

        // Controls are loaded and prefListener is registered only when Cometin Cloud is linked.
        // Otherwise the controls stay cleared and a snackbar is shown.
        if (checkIfCometinCloudIsSetup(rootView, requireContext())) {
            if (ModuleManager.getModuleStatus(
                    requireContext(),
                    "cometin_sync"
                )
            ) {
                // The module is enabled at this point, so a dialog from the base class about a
                // disabled module is closed if one was created.
                if (isModuleDisabledDialogInitialized()) {
                    moduleDisabledDialog.dismiss()
                }
                loadPrefs(requireContext(), rootView)
                setFab(rootView)
                setSwitchListeners(requireContext(), rootView)
                setOnClickListener(rootView)
            }

            // returnsFromPermissionScreen is set by the grant button in permissionsRequiredDialog,
            // so this check runs once after the user returns from settings, and the flag is then
            // reset.
            if (returnsFromPermissionScreen) {
                checkIfModuleCouldBeDisabled(requireContext())
                returnsFromPermissionScreen = false
            }
            if (modulePrefs != null) {
                modulePrefs!!.registerOnSharedPreferenceChangeListener(prefListener)
            }
        }


    }

    /**
     * Calls moduleCouldBeDisabled only when the icon is off, notification sync is off and
     * ModuleManager reports the module as enabled.
     */
    private fun checkIfModuleCouldBeDisabled(
        context: Context
    ) {
        if (!currentModulePreferences.getShowIcon()) {
            if (!currentModulePreferences.getSyncNotifications()) {
                if (ModuleManager.getModuleStatus(context, "cometin_sync")) {
                    moduleCouldBeDisabled(context, "cometin_sync")
                }
            }
        }
    }

    private fun setAnnouncement(root: View) {
        addAnnouncement(
            requireContext(),
            root,
            requireContext().resources.getString(R.string.share_text_or_urls_with_your_desktop),
            requireContext().resources.getString(R.string.share_text_or_urls_with_your_desktop_desc)
        )
    }

    /**
     * The title is formatted with the number of missing permissions from checkMinimalPermissions.
     */
    private fun permissionsRequiredDialog(
        context: Context,
    ) {
        val dialog = AlertDialog.Builder(context).create()
        dialog.setTitle(
            context.getString(
                CometinR.string.permissions_required,
                checkMinimalPermissions()
            )
        )
        dialog.setMessage(context.getString(CometinR.string.permissions_required_desc))
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE, context.getString(
                CometinR.string.grant_permissions
            )
        ) { _, _ ->
            returnsFromPermissionScreen = true
            grantPermissions(context)
        }
        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            context.getString(CometinR.string.cancel)
        ) { dialogInterface, _ -> dialogInterface.dismiss() }
        // Button colors are applied in the show listener because the dialog's buttons do not exist
        // until it is shown.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                ContextCompat.getColor(
                    context,
                    CometinR.color.colorAccent
                )
            )
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(
                    context,
                    CometinR.color.grayish
                )
            )
        }
        dialog.show()

    }


    /**
     * Opens the notification listener settings screen only when ServiceTools reports that access
     * is not yet granted.
     */
    private fun grantPermissions(
        context: Context
    ) {
        if (!ServiceTools.verifyNotificationPermission(
                context
            )
        ) {
            val grantNotificationPermissionIntent =
                Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
            startActivity(grantNotificationPermissionIntent)
        }
    }

    /**
     * Shows the warning card while any permission is missing and makes the activity's sub card
     * open the permissions dialog.
     */
    private fun checkForPermissions(context: Context, root: View) {
        if (checkMinimalPermissions() > 0) {
            root.findViewById<View>(R.id.module_warning_card_include).visibility = View.VISIBLE
            activity?.findViewById<MaterialCardView>(CometinR.id.module_warning_card_sub)?.setOnClickListener {
                permissionsRequiredDialog(context)
                // Reloads the controls right after the dialog opens, which keeps the notification
                // sync controls disabled while permission is missing.
                loadPrefs(context, root)
            }
        } else {
            root.findViewById<View>(R.id.module_warning_card_include).visibility = View.GONE
        }
    }


    /**
     * Returns how many required permissions are missing; with only the notification check, the
     * result is 0 or 1. Callers treat 0 as fully granted.
     */
    private fun checkMinimalPermissions(): Int {
        var permissionCount = 0
        if (!ServiceTools.verifyNotificationPermission(requireContext())) {
            permissionCount += 1
        }
        return permissionCount
    }

    /**
     * Creates ModulePrefs and opens the SharedPreferences file named by PREF_modules in
     * MODE_PRIVATE.
     */
    private fun setPrefs(context: Context) {
        currentModulePreferences =
            ModulePrefs(context)

        val modulePrefsString = context.getString(CometinR.string.PREF_modules)
        modulePrefs =
            context.getSharedPreferences(modulePrefsString, Context.MODE_PRIVATE)
    }

    /**
     * Returns the link status. When there is no link, it clears the controls and shows an
     * indefinite snackbar that cannot be swiped away. Its action returns RESULT_OK to the hosting
     * activity with the Cometin Cloud module id under MODULE_TO_BROWSE_TO, then finishes that
     * activity.
     */
    private fun checkIfCometinCloudIsSetup(
        root: View,
        context: Context
    ): Boolean {
        val status: Boolean = isLinkedToCometinCloud(context)

        if (!status) {
            clearPrefs(root)
            snackbar =
                Snackbar.make(
                    root,
                    context.getString(R.string.cometin_cloud_not_configured),
                    Snackbar.LENGTH_INDEFINITE
                ).setAction(context.getString(CometinR.string.fix)) {
                    val i = Intent()
                    i.putExtra(MODULE_TO_BROWSE_TO, CometinR.id.nav_modules_cometin_cloud)
                    activity?.setResult(Activity.RESULT_OK, i)
                    activity?.finish()
                }.setBehavior(NoSwipeBehavior())

            snackbar!!.show()
        }

        return status
    }


    /**
     * Compares the UUID from CometinCloudPreferenceHelper with the empty string; the result
     * decides whether onResume loads the module controls.
     */
    private fun isLinkedToCometinCloud(context: Context): Boolean {
        return CometinCloudPreferenceHelper(context).getUUID() != ""
    }
}
