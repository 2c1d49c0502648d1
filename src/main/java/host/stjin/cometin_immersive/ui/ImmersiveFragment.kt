/*
 * Settings screen for the immersive module. It lets the user pick a global mode (hide the status
 * bar, the navigation bar, both or neither) and a mode for each launchable app. On creation it
 * inflates the layout, hands the views to the base fragment, opens both preference stores and
 * checks whether the module's services stopped while the module was still marked enabled. Every
 * refresh goes through loadPrefs, which clears the chips, re-checks the chip for the stored mode
 * and wires click listeners only when checkMinimalPermissions returns 0. Chip clicks enable the
 * module before storing the mode and starting the services. onResume repeats the permission and
 * status checks, and a listener on the shared module preferences calls onResume again while the
 * fragment is resumed.
 */
package host.stjin.cometin_immersive.ui

import android.app.Activity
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
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.Snackbar

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.ServiceTools as CometinServiceTools
import host.stjin.cometin.utils.securesettings.GlobalPermissions
import host.stjin.cometin.utils.securesettings.hasWriteSecurePermissions
import host.stjin.cometin_immersive.R
import host.stjin.cometin_immersive._BOOT.Services
import host.stjin.cometin_immersive.prefs.ModulePrefs
import host.stjin.cometin_immersive.service.AppCheckServices
import host.stjin.cometin_immersive.service.ImmersiveService
import host.stjin.cometin_immersive.utils.ServiceTools

/**
 * Acts as its own click listener for the four mode chips and the per-app preferences button. The
 * module key passed to the base class is the same string used here for every status and permission
 * lookup.
 */
class ImmersiveFragment : BaseSplitFragment("cometin_immersive"), View.OnClickListener {
    // module PREFS
    private lateinit var currentModulePreferences: ModulePrefs

    // cometIn PREFS
    private var modulePrefs: SharedPreferences? = null


    /**
     * Any change in the shared module preferences re-runs the whole onResume pass, so the chips,
     * warning card and dialogs follow changes made elsewhere. It is registered only between
     * onResume and onPause.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        onResume()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The order matters: setValues registers the root with the base class first, and setPrefs
        // must run before onResume. onResume calls loadPrefs, which reads the lateinit
        // currentModulePreferences.
        val root = inflater.inflate(R.layout.immersive_fragment, container, false)
        setValues(root)
        abstractInitViews(root)
        setPrefs(requireContext())
        checkIfModuleCouldBeDisabled(requireContext(), root)
        setAnnouncement(requireContext(), root)
        return root
    }


    /**
     * Hands the changelog text and the bottom bar views to the base fragment. The version literal
     * is passed through unchanged.
     */
    private fun abstractInitViews(root: View) {
        setDefaultInsets()
        val changelogText = requireContext().resources.getString(R.string.module_changelog)
        setChangelog(changelogText)

        val bottomAppBar = root.findViewById<LinearLayout>(R.id.module_BottomAppBar)
        val subTitle = root.findViewById<TextView>(R.id.module_BottomAppBar_ModuleInfo)
        initBottomSheet(requireContext(), root, bottomAppBar, subTitle, "1.0")
    }

    private fun setValues(root: View) {
        setRootView(root)
        setParentView(root.findViewById<CoordinatorLayout>(R.id.fragment_module_CL))
    }


    /**
     * Returns true only when checkMinimalPermissions gives 0 and Services.enableModule succeeds;
     * in that case bootEnableModule is also called. With permissions present but a failed enable,
     * it falls through to the onResume refresh and returns false. With permissions missing, it
     * shows the permission dialog first.
     */
    private fun enableModule(): Boolean {
        if (checkMinimalPermissions(requireContext()) == 0) {
            if (Services.enableModule(activity, requireContext())) {
                Services.bootEnableModule(requireContext())
                return true
            }
        } else {
            permissionsRequiredDialog(requireContext())
        }
        onResume()
        return false
    }


    /**
     * Both branches touch the same five views. Clearing listeners with null when permissions are
     * missing makes the chips and button inert, and stops listeners set on an earlier pass from
     * staying attached.
     */
    private fun setOnClickListener(context: Context, root: View) {
        if (checkMinimalPermissions(context) == 0) {
            root.findViewById<Chip>(R.id.module_immersive_chip_hide_statusbar)
                .setOnClickListener(this)
            root.findViewById<Chip>(R.id.module_immersive_chip_hide_navbar).setOnClickListener(this)
            root.findViewById<Chip>(R.id.module_immersive_chip_hide_both).setOnClickListener(this)
            root.findViewById<Chip>(R.id.module_immersive_chip_hide_none).setOnClickListener(this)
            root.findViewById<MaterialButton>(R.id.module_card_immersive_app_preferences_button)
                .setOnClickListener(this)
        } else {
            root.findViewById<Chip>(R.id.module_immersive_chip_hide_statusbar)
                .setOnClickListener(null)
            root.findViewById<Chip>(R.id.module_immersive_chip_hide_navbar).setOnClickListener(null)
            root.findViewById<Chip>(R.id.module_immersive_chip_hide_both).setOnClickListener(null)
            root.findViewById<Chip>(R.id.module_immersive_chip_hide_none).setOnClickListener(null)
            root.findViewById<MaterialButton>(R.id.module_card_immersive_app_preferences_button)
                .setOnClickListener(null)
        }
    }

    /**
     * Unchecks all four chips so loadPrefs starts from a blank state. If the module is off or
     * permissions are missing, nothing is re-checked and all four stay unchecked.
     */
    private fun clearPrefs(root: View) {
        root.findViewById<Chip>(R.id.module_immersive_chip_hide_statusbar).isChecked = false
        root.findViewById<Chip>(R.id.module_immersive_chip_hide_navbar).isChecked = false
        root.findViewById<Chip>(R.id.module_immersive_chip_hide_both).isChecked = false
        root.findViewById<Chip>(R.id.module_immersive_chip_hide_none).isChecked = false
    }


    /**
     * Rebuilds the chip state from storage rather than trusting what the user last tapped. This is
     * why onClick, chipClick and onResume all end by calling it.
     */
    private fun loadPrefs(context: Context, root: View) {
        clearPrefs(root)
        if (checkMinimalPermissions(context) == 0) {
            val setting: Int = currentModulePreferences.immersiveMode
            if (ModuleManager.getModuleStatus(context, "cometin_immersive")) {
                // The mapping is 0 none, 1 status bar, 2 navigation bar, 3 both, the same numbers
                // chipClick writes. A stored value outside 0..3 leaves every chip unchecked.
                when (setting) {
                    0 -> root.findViewById<Chip>(R.id.module_immersive_chip_hide_none)
                        .isChecked = true
                    1 -> root.findViewById<Chip>(R.id.module_immersive_chip_hide_statusbar)
                        .isChecked = true
                    2 -> root.findViewById<Chip>(R.id.module_immersive_chip_hide_navbar)
                        .isChecked = true
                    3 -> root.findViewById<Chip>(R.id.module_immersive_chip_hide_both)
                        .isChecked = true
                }
            }
            // If the user lacks the usage permissions, grey out the setting that allows the user to set the mode per app
            if (ServiceTools.hasUsageStatsPermission(context)) {
                // Only the card's alpha changes here. The button keeps its listener, and onClick
                // checks usage access again before opening the app list.
                root.findViewById<MaterialCardView>(R.id.module_card_immersive_app_preferences).alpha =
                    1.0f
            } else {
                root.findViewById<MaterialCardView>(R.id.module_card_immersive_app_preferences).alpha =
                    0.5f
            }
        }
        // Runs on every path, so listeners follow the current permission state on each refresh.
        setOnClickListener(context, root)
    }

    /**
     * All four chip ids go to chipClick. The per-app button opens the app list only when usage
     * access is granted, and shows the usage permission dialog otherwise.
     */
    override fun onClick(v: View) {
        val context = requireContext()

        when (v.id) {
            R.id.module_immersive_chip_hide_statusbar -> {
                chipClick(v.id)
            }
            R.id.module_immersive_chip_hide_navbar -> {
                chipClick(v.id)
            }
            R.id.module_immersive_chip_hide_both -> {
                chipClick(v.id)
            }
            R.id.module_immersive_chip_hide_none -> {
                chipClick(v.id)
            }
            R.id.module_card_immersive_app_preferences_button -> {
                if (ServiceTools.hasUsageStatsPermission(context)) {
                    showApps(context)
                } else {
                    usagePermissionsRequiredDialog(context)
                }
            }
        }
        // Refreshes after every click, including the button that only opens a dialog. A chip click
        // therefore refreshes twice, once inside chipClick and once here.
        loadPrefs(context, rootView)
    }

    /**
     * The mode is stored only after enableModule returns true. If enabling fails, the stored mode
     * is unchanged and the refresh puts the chips back to it. Example: tapping hide navbar with
     * permissions granted stores 2, then calls startImmersiveService with "start" and
     * startAppCheckServices.
     */
    private fun chipClick(id: Int) {
        if (enableModule()) {
            when (id) {
                R.id.module_immersive_chip_hide_statusbar -> {
                    currentModulePreferences.immersiveMode = 1
                }
                R.id.module_immersive_chip_hide_navbar -> {
                    currentModulePreferences.immersiveMode = 2
                }
                R.id.module_immersive_chip_hide_both -> {
                    currentModulePreferences.immersiveMode = 3
                }
                R.id.module_immersive_chip_hide_none -> {
                    currentModulePreferences.immersiveMode = 0
                }
            }
            Services.startImmersiveService(requireContext(), "start")
            Services.startAppCheckServices(requireContext())
        }
        loadPrefs(requireContext(), rootView)
    }


    /**
     * Unregistering here keeps the preference listener from calling onResume while the fragment is
     * paused.
     */
    override fun onPause() {
        super.onPause()
        modulePrefs?.unregisterOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * Also called directly by the preference listener and by enableModule, so every step here must
     * be safe to repeat.
     */
    override fun onResume() {
        super.onResume()
        setMainUIElements(requireContext(), rootView.findViewById<NestedScrollView>(R.id.module_content_root_NSV))
        checkForPermissions(requireContext(), rootView)
        // Prefs are reloaded only while the module is enabled. The base class's disabled dialog is
        // dismissed only after checking that it was created.
        if (ModuleManager.getModuleStatus(requireContext(), "cometin_immersive")) {
            if (isModuleDisabledDialogInitialized()) {
                moduleDisabledDialog.dismiss()
            }
            loadPrefs(requireContext(), rootView)
        }

        // If onResume is called because the user came back from the permission screen,
        // check again whether the module could have been disabled
        if (returnsFromPermissionScreen) {
            // The flag is cleared after one check, so later resumes skip it until the permission
            // dialog sets it again.
            checkIfModuleCouldBeDisabled(requireContext(), rootView)
            returnsFromPermissionScreen = false
        }
        // Registered last, after the refresh above, so the listener never fires before this pass
        // has finished.
        modulePrefs?.registerOnSharedPreferenceChangeListener(prefListener)
    }

    private fun checkIfModuleCouldBeDisabled(context: Context, root: View) {
        // If the services are NOT running AND the module is not disabled, the user might have lost permissions
        if (!CometinServiceTools.isMyServiceRunning(
                context,
                ImmersiveService::class.java
            ) && !CometinServiceTools.isMyServiceRunning(context, AppCheckServices::class.java) && ModuleManager.getModuleStatus(
                context,
                "cometin_immersive"
            )
        ) {
            GlobalPermissions.setImmersiveMode(
                context,
                0,
                "cometin_immersive"
            ) // Restore the immersive mode setting
            // The immersive mode is reset to 0 and the module is stopped and disabled before the
            // snackbar shows. The snackbar's enable action repeats the enable steps without the
            // permission check that enableModule makes.
            Services.stopAndDisableModule(context, false)
            snackbar = Snackbar.make(
                root,
                context.getString(R.string.module_disabled_crashed),
                Snackbar.LENGTH_LONG
            )
                .setAction(context.getString(R.string.enable)) {
                    if (Services.enableModule(activity, context)) {
                        Services.bootEnableModule(context)
                    }
                }
            snackbar!!.show()
        }
    }

    /**
     * Both branches add the same announcement. It is shown when write secure settings is missing,
     * or when it is granted but the module is not set to use the special permissions. It is
     * skipped only when both conditions hold, which is exactly the case where
     * checkMinimalPermissions returns 0.
     */
    private fun setAnnouncement(context: Context, root: View) {
        if (!hasWriteSecurePermissions(context)) {
            val announcementHeader: String =
                context.resources.getString(R.string.secure_settings_available)
            val announcementText: String =
                context.resources.getString(R.string.secure_settings_available_desc)
            addAnnouncement(context, root, announcementHeader, announcementText)
        } else if (!(GlobalPermissions.getShouldUseSpecialPermissions(
                context,
                "cometin_immersive"
            ))
        ) {
            val announcementHeader: String =
                context.resources.getString(R.string.secure_settings_available)
            val announcementText: String =
                context.resources.getString(R.string.secure_settings_available_desc)
            addAnnouncement(context, root, announcementHeader, announcementText)
        }
    }

    private fun permissionsRequiredDialog(context: Context) {
        val dialog = AlertDialog.Builder(context).create()
        // The title is formatted with the result of checkMinimalPermissions, so the number it
        // shows is 0 or 1.
        dialog.setTitle(
            context.getString(
                R.string.permissions_required,
                checkMinimalPermissions(context)
            )
        )
        dialog.setMessage(context.getString(R.string.permissions_required_desc))
        // Sets returnsFromPermissionScreen before grantPermissions so the next onResume checks
        // again whether the module's services stopped.
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE, context.getString(R.string.grant_permissions)
        ) { _: DialogInterface?, _: Int ->
            returnsFromPermissionScreen = true
            grantPermissions(context)
        }
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel)
        ) { x: DialogInterface, _: Int -> x.dismiss() }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorAccent
                )
            )
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }
        dialog.show()
    }

    /**
     * Does something only in the cases where checkMinimalPermissions would return 1. Its button
     * sets MODULE_TO_BROWSE_TO to the general settings navigation id, returns RESULT_OK with that
     * intent and finishes the host activity.
     */
    private fun grantPermissions(context: Context) {
        if (!GlobalPermissions.getShouldUseSpecialPermissions(context, "cometin_immersive") || !hasWriteSecurePermissions(
                context
            )
        ) {
            val dialog = AlertDialog.Builder(context).create()
            dialog.setTitle(context.getString(R.string.secure_settings_required))
            dialog.setMessage(context.getString(R.string.secure_settings_required_desc_dialog))
            dialog.setButton(
                AlertDialog.BUTTON_POSITIVE, context.getString(R.string.open_settings)
            ) { _: DialogInterface?, _: Int ->
                val intent = Intent()
                intent.putExtra(MODULE_TO_BROWSE_TO, R.id.nav_general_settings)
                activity?.setResult(Activity.RESULT_OK, intent)
                activity?.finish()
            }
            dialog.setOnShowListener {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.colorAccent
                    )
                )
            }
            dialog.show()
        }
    }


    /**
     * Shows the warning card only while permissions are missing. The inner card is found through
     * activity?.findViewById, so its listener is set only while the fragment is attached. The
     * click shows the dialog and refreshes at once, without waiting for the user to answer.
     */
    private fun checkForPermissions(context: Context, root: View) {
        if (checkMinimalPermissions(context) > 0) {
            root.findViewById<View>(R.id.module_warning_card_include).visibility =
                View.VISIBLE
            activity?.findViewById<MaterialCardView>(R.id.module_warning_card_sub)
                ?.setOnClickListener {
                    permissionsRequiredDialog(context)
                    loadPrefs(context, root)
                }
        } else {
            root.findViewById<View>(R.id.module_warning_card_include).visibility =
                View.GONE
        }
    }


    private fun usagePermissionsRequiredDialog(context: Context) {
        val dialog = AlertDialog.Builder(context).create()
        // The count is fixed at 1 because usage access is the only permission this dialog asks
        // for.
        dialog.setTitle(
            context.getString(
                R.string.permissions_required,
                1
            )
        )
        dialog.setMessage(context.getString(R.string.almost_there_usage_permissions))
        // The grant button opens the system usage access settings with startActivityForResult and
        // request code 0.
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE, context.getString(R.string.grant_permissions)
        ) { _: DialogInterface?, _: Int ->
            startActivityForResult(Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 0)
        }
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel)
        ) { x: DialogInterface, _: Int -> x.dismiss() }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.colorAccent
                )
            )
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }
        dialog.show()
    }

    /**
     * Returns 0 when the module is set to use the special permissions and write secure settings is
     * granted, and 1 otherwise. Callers treat 0 as ready and any value above 0 as missing.
     */
    private fun checkMinimalPermissions(context: Context): Int {
        return if (GlobalPermissions.getShouldUseSpecialPermissions(context, "cometin_immersive") && hasWriteSecurePermissions(
                context
            )
        ) {
            0
        } else {
            1
        }
    }

    /**
     * currentModulePreferences holds the module's own settings. modulePrefs is the shared store
     * watched by prefListener; it stays null until this runs, hence the safe calls in onPause and
     * onResume.
     */
    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
        modulePrefs =
            context.getSharedPreferences(context.getString(R.string.PREF_modules), Context.MODE_PRIVATE)
    }

    private fun showApps(context: Context) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.select_app))
        // Labels and package names come from two separate calls to getpkgAppsList with the same
        // sort. Row i of the label list is therefore meant to match package i, which holds as long
        // as both loops add one entry per item.
        val allApps = listAllApps(context)
        val packageNames = listAllPackagenames(context)
        builder.setNegativeButton(
            context.resources.getString(R.string.cancel)
        ) { dialogInterface1: DialogInterface, _: Int -> dialogInterface1.dismiss() }
        builder.setAdapter(allApps) { _: DialogInterface, i: Int ->
            showImmersiveOptions(context, packageNames.getItem(i)!!)
        }
        // Change the color of the positive button
        builder.show().getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
    }

    /**
     * Method to show alertDialog options to choose the desired immersive mode for a specific app
     *
     * @param context     Context
     * @param packageName package name of the package you want to set
     */
    private fun showImmersiveOptions(context: Context, packageName: String) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.select_immersive_mode))
        // The label adapter and the Int adapter list the modes in the same order, 0..3. Tapping
        // row i stores item i of immersiveModes; for example, row 2 stores 2, hide navbar.
        val apps = getImmersiveModeOptions(context, packageName)
        val immersiveModes = getImmersiveModeOptionsInt(context)
        builder.setNegativeButton(
            context.resources.getString(R.string.cancel)
        ) { dialogInterface1: DialogInterface, _: Int -> dialogInterface1.dismiss() }
        builder.setNeutralButton(
            context.resources.getString(R.string.default_mode)
        ) { dialogInterface1: DialogInterface, _: Int ->
            currentModulePreferences.setImmersiveModeForPackage(packageName, -1)
            // Default stores -1 for the package, which matches none of 0..3, so no row is marked
            // current afterwards. Every change here is followed by startAppCheckServices.
            Services.startAppCheckServices(context)
            dialogInterface1.dismiss()
        }

        builder.setAdapter(apps) { _: DialogInterface?, i: Int ->
            currentModulePreferences.setImmersiveModeForPackage(
                packageName,
                immersiveModes.getItem(i)!!
            )
            Services.startAppCheckServices(context)
        }
        // Change the color of the positive button
        builder.show().getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
    }


    /**
     * Only the row order carries meaning here. Each row's value equals its index, and that index
     * is the mode number stored for the app.
     */
    private fun getImmersiveModeOptionsInt(context: Context): ArrayAdapter<Int> {
        val immersiveModeOptions = ArrayAdapter<Int>(context, android.R.layout.simple_list_item_1)
        immersiveModeOptions.add(0)
        immersiveModeOptions.add(1)
        immersiveModeOptions.add(2)
        immersiveModeOptions.add(3)
        return immersiveModeOptions
    }

    private fun getImmersiveModeOptions(context: Context, packageName: String): ListAdapter {
        val immersiveModeOptions = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        val current = context.resources.getString(R.string.current)

        // The stored mode is read once per option. The option that matches gets the "current" text
        // after a space; the others get a trailing space only. Example: a stored 1 marks only the
        // hide status bar row.
        val defaultmodeIsCurrent =
            if (currentModulePreferences.getImmersiveModeForPackage(packageName, null) == 0) current else ""
        val statusbarIsCurrent =
            if (currentModulePreferences.getImmersiveModeForPackage(packageName, null) == 1) current else ""
        val navbarIsCurrent =
            if (currentModulePreferences.getImmersiveModeForPackage(packageName, null) == 2) current else ""
        val bothIsCurrent =
            if (currentModulePreferences.getImmersiveModeForPackage(packageName, null) == 3) current else ""


        immersiveModeOptions.add(context.resources.getString(R.string.defaultOption) + " $defaultmodeIsCurrent")
        immersiveModeOptions.add(context.resources.getString(R.string.hide_statusbar) + " $statusbarIsCurrent")
        immersiveModeOptions.add(context.resources.getString(R.string.hide_navbar) + " $navbarIsCurrent")
        immersiveModeOptions.add(context.resources.getString(R.string.hide_both) + " $bothIsCurrent")
        return immersiveModeOptions
    }

    /**
     * List all launchable apps on the device, sorted by their display name
     *
     * @param context Context
     * @return list of all launchable apps
     */
    private fun getpkgAppsList(context: Context): List<ResolveInfo> {
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        // Flag 0 with a launcher-category main intent returns launcher activities. An app with
        // several launcher activities appears once for each.
        val pkgAppsList =
            context.packageManager.queryIntentActivities(mainIntent, 0)

        // Sorts in place by application display name through the package manager, so both list
        // builders get the same order.
        val cmp = PackageItemInfo.DisplayNameComparator(context.packageManager)
        pkgAppsList.sortWith { info: ResolveInfo?, info1: ResolveInfo? ->
            cmp.compare(
                info?.activityInfo?.applicationInfo,
                info1?.activityInfo?.applicationInfo
            )
        }

        return pkgAppsList
    }

    private fun listAllApps(context: Context): ArrayAdapter<String> {
        val appList = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        val pkgAppsList: List<ResolveInfo> = getpkgAppsList(context)
        for (appInfo in pkgAppsList) {
            // Uses the activity's label, which can differ from the application label the list was
            // sorted by.
            try {
                val appLabel =
                    appInfo.activityInfo.loadLabel(context.packageManager).toString()
                appList.add(appLabel)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return appList
    }


    private fun listAllPackagenames(context: Context): ArrayAdapter<String> {
        val appList = ArrayAdapter<String>(context, android.R.layout.simple_list_item_1)
        val pkgAppsList: List<ResolveInfo> = getpkgAppsList(context)
        for (appInfo in pkgAppsList) {
            try {
                // Takes the package of each launcher activity, so an app with several launcher
                // activities appears once per activity, matching the label list row for row.
                val packageName =
                    appInfo.activityInfo.packageName
                appList.add(packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return appList
    }


}
