/*
 * Shows the settings screen for the heads-up module: it inflates the layout, wires the shared
 * bottom sheet and announcement, and lets the user choose launcher apps to exclude. onCreateView
 * must run setValues and setPrefs before anything reads rootView or currentModulePreferences.
 * onResume refreshes the UI, shows or hides the permission warning card, and arms the exclude-apps
 * button only when the module is enabled and no permission is missing. It then registers a
 * preference listener that reruns onResume on any change, and onPause removes it. Both at creation
 * and on return from the permission screen, it checks whether the module claims to be enabled
 * while its backing mechanism is inactive; if so it disables the module and offers to re-enable
 * it.
 */
package host.stjin.cometin_headsup.ui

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
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R as CometinR
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.ServiceTools as CometinServiceTools
import host.stjin.cometin.utils.securesettings.GlobalPermissions
import host.stjin.cometin.utils.securesettings.hasWriteSecurePermissions
import host.stjin.cometin_headsup.R
import host.stjin.cometin_headsup._BOOT.Services
import host.stjin.cometin_headsup.prefs.ModulePrefs
import host.stjin.cometin_headsup.service.NotificationListener
import host.stjin.cometin_headsup.utils.ServiceTools
import java.util.Collections

/**
 * Passes the module id "cometin_headsup" to BaseSplitFragment; the same literal is used below for
 * ModuleManager and GlobalPermissions lookups, so all must stay in step.
 */
class HeadsUpFragment : BaseSplitFragment("cometin_headsup"), View.OnClickListener {
    /**
     * Null until setPrefs runs; the safe calls in onResume and onPause skip listener registration
     * while it is null.
     */
    private var modulePrefs: SharedPreferences? = null
    /**
     * Assigned in setPrefs; showApps and listExcludedApps read it, so they must not run before
     * onCreateView has finished.
     */
    private lateinit var currentModulePreferences:ModulePrefs

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.headsup_fragment, container, false)
        // setValues comes first because it assigns rootView and parentView, which later steps and
        // onResume read.
        setValues(root)
        abstractInitViews(root)
        setPrefs(requireContext())
        checkIfModuleCouldBeDisabled(requireContext(), root)
        setAnnouncement(requireContext(), root)
        return root
    }

    private fun abstractInitViews(root: View) {
        setDefaultInsets()
        setChangelog(requireContext().resources.getString(R.string.module_changelog))
        // Hands the base class the module's bottom bar views and the version text it displays.
        initBottomSheet(
            requireContext(),
            root,
            root.findViewById<LinearLayout>(R.id.module_BottomAppBar),
            root.findViewById<TextView>(R.id.module_BottomAppBar_ModuleInfo),
            "1.1"
        )
    }

    private fun setValues(root: View) {
        rootView = root
        parentView = root.findViewById<CoordinatorLayout>(R.id.fragment_module_CL)
    }


    /**
     * Clearing the listener in the else branch matters: if notification access was granted earlier
     * and later revoked, the button stops opening the app picker.
     */
    private fun setOnClickListener(context: Context, root: View) {
        // Set the on click listeners

        // Only allow picking apps once the permissions are granted
        if (checkMinimalPermissions(context) == 0) {
            root.findViewById<MaterialButton>(R.id.module_notification_headsup_exclude_app_button).setOnClickListener(this)
        } else {
            root.findViewById<MaterialButton>(R.id.module_notification_headsup_exclude_app_button).setOnClickListener(null)
        }
    }

    private fun clearPrefs(root: View) {

    }

    /**
     * clearPrefs has an empty body, so the only effect here is re-evaluating the exclude button's
     * listener against the current permissions.
     */
    private fun loadPrefs(context: Context, root: View) {
        // Clear prefs first
        clearPrefs(root)

        // Set the on click listeners
        setOnClickListener(context, root)


    }

    /**
     * showApps only displays the dialog and returns at once, so loadPrefs runs before the user has
     * picked anything.
     */
    override fun onClick(v: View) {
        val context = requireContext()
        if (v.id == R.id.module_notification_headsup_exclude_app_button) {
            showApps(context)
        }

        loadPrefs(context, rootView)
    }

    /**
     * Pairs with the registration at the end of onResume, so the listener is active only while the
     * fragment is resumed and is never registered twice.
     */
    override fun onPause() {
        super.onPause()
        modulePrefs?.unregisterOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * Kept as one property so the same instance is passed to register and unregister; any key
     * change in the modules file calls onResume directly, including super.onResume, to redraw the
     * whole screen.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        onResume()
    }

    override fun onResume() {
        super.onResume()
        setMainUIElements(
            requireContext(),
            rootView.findViewById<NestedScrollView>(R.id.module_content_root_NSV)
        )
        checkForPermissions(requireContext(), rootView)

        // The button listener and the dialog dismissal happen only while ModuleManager reports the
        // module as enabled.
        if (ModuleManager.getModuleStatus(requireContext(), "cometin_headsup")) {
            // Stop the dialog (if there was one present)
            if (isModuleDisabledDialogInitialized()) {
                getModuleDisabledDialog().dismiss()
            }

            // Module is ready, Load the preferences
            loadPrefs(requireContext(), rootView)

        }

        // Coming back from the permission screen, check the module state again
        if (getReturnsFromPermissionScreen()) {
            checkIfModuleCouldBeDisabled(requireContext(), rootView)
            // Reset this value
            setReturnsFromPermissionScreen(false)
        }

        // Listen for changes to the module preferences
        modulePrefs?.registerOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * Handles the case where the stored status says enabled but checkIfServiceIsRunning returns
     * false: status true with the listener service stopped leads to stopAndDisableModule and a
     * long snackbar with an enable action.
     */
    private fun checkIfModuleCouldBeDisabled(context: Context, root: View) {
        // If the service isn't running, but it think it is enabled, it probably crashed.
        // Prompt the user to turn the module on again.
        if (!checkIfServiceIsRunning(context) && ModuleManager.getModuleStatus(
                context,
                "cometin_headsup"
            )
        ) {
            Services.stopAndDisableModule(context, false)
            setSnackbar(
                Snackbar.make(root,
                    context.getString(CometinR.string.module_disabled_crashed),
                    Snackbar.LENGTH_LONG).setAction(
                        context.getString(CometinR.string.enable),
                    object : View.OnClickListener {
                        override fun onClick(view: View) {
                            // If module is enabled with success, also add it to the bootlist
                            if (Services.enableModule(getActivity() as Activity, context)) {
                                Services.bootEnableModule(
                                    context
                                )
                            }
                        }
                    })
                )
            getSnackbar()!!.show()
        }
    }

    private fun setAnnouncement(context: Context, root: View) {
        // The announcement shows unless both the secure-settings permission is held and the module
        // is set to use it.
        if (!hasWriteSecurePermissions(context) || !GlobalPermissions.getShouldUseSpecialPermissions(
                context,
                "cometin_headsup"
            )
        ) {
            addAnnouncement(
                context, root,
                context.resources.getString(CometinR.string.secure_settings_available),
                context.resources.getString(CometinR.string.secure_settings_available_desc)
            )
        }
    }

    private fun permissionsRequiredDialog(context: Context) {
        // The title string is formatted with the number of missing permissions, currently 0 or 1.
        val dialog = AlertDialog.Builder(context).create()
        dialog.setTitle(
            context.getString(
                CometinR.string.permissions_required,
                checkMinimalPermissions(context)
            )
        )
        dialog.setMessage(context.getString(CometinR.string.permissions_required_desc))

        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            context.getString(CometinR.string.grant_permissions),
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, which: Int) {
                    setReturnsFromPermissionScreen(true)
                    grantPermissions(context)
                }
            })

        dialog.setButton(
            DialogInterface.BUTTON_NEGATIVE,
            context.getString(CometinR.string.cancel),
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, which: Int) {
                    di!!.dismiss()
                }
            }
        )

        // Button colors are set in the show listener because getButton only returns the buttons
        // once the dialog has been shown.
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface) {
                val pbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                pbutton.setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))

                val nbutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                nbutton.setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
            }
        })
        dialog.show()
    }

    private fun grantPermissions(context: Context) {
        // Opens the notification-listener settings screen only while that access is missing;
        // otherwise the positive button does nothing beyond setting the return flag.
        if (!ServiceTools.verifyNotificationPermission(context)) {
            startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
        }
    }

    private fun checkForPermissions(context: Context, rootView: View) {
        // The sub card is looked up through the activity with a CometinR id; if it isn't found,
        // the safe call leaves it without a click handler. A tap shows the dialog and re-checks
        // the button listener.
        if (checkMinimalPermissions(context) > 0) {
            rootView.findViewById<View>(R.id.module_warning_card_include).visibility = View.VISIBLE
            activity?.findViewById<MaterialCardView>(CometinR.id.module_warning_card_sub)
                ?.setOnClickListener {
                    permissionsRequiredDialog(context)
                    loadPrefs(context, rootView)
                }
        } else {
            rootView.findViewById<View>(R.id.module_warning_card_include).visibility = View.GONE
        }
    }

    /**
     * Counts missing permissions; with the single check below the result is 0 or 1, and callers
     * treat 0 as everything granted.
     */
    private fun checkMinimalPermissions(context: Context): Int {
        var permissionsNeeded = 0

        // PERMISSION CHECKS

        // Check if the notification listener permission is granted
        if (!ServiceTools.verifyNotificationPermission(context)) {
            permissionsNeeded += 1
        }

        return permissionsNeeded
    }

    private fun checkIfServiceIsRunning(context: Context): Boolean {
        // With secure settings in use, the module counts as running when the global
        // heads_up_notifications_enabled setting reads 0, meaning heads-up is off system-wide; a
        // missing setting counts as not running. Otherwise it checks whether NotificationListener
        // is running.
        return if (hasWriteSecurePermissions(context) && GlobalPermissions.getShouldUseSpecialPermissions(
                context,
                "cometin_headsup"
            )
        ) {
            try {
                Settings.Global.getInt(
                    context.contentResolver,
                    "heads_up_notifications_enabled"
                ) == 0
            } catch (e: Settings.SettingNotFoundException) {
                false
            }
        } else {
            CometinServiceTools.isMyServiceRunning(context, NotificationListener::class.java)
        }
    }

    private fun setPrefs(context: Context){
        currentModulePreferences = ModulePrefs(context)
        // Opens the shared modules preference file named by PREF_modules; prefListener observes
        // this file.
        modulePrefs = context.getSharedPreferences(context.getString(CometinR.string.PREF_modules), Context.MODE_PRIVATE)
    }

    private fun showApps(context:Context) {
        // excludedApps is edited in place by every button and checkbox; only the three button
        // handlers write it back, so closing the dialog another way doesn't save.
        val excludedApps = currentModulePreferences.getExcludedApps()!!
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.select_apps_to_exclude))
        // The three lists come from separate launcher queries with the same sort, and row i in
        // each is taken to be the same activity.
        val items: ArrayList<String> = listAllApps(context)
        val checkedItems: ArrayList<Boolean> = listExcludedApps(context)
        val packagenames: ArrayList<String> = listAllPackagenames(context)
        builder.setPositiveButton(
            context.resources.getString(R.string.save),
            DialogInterface.OnClickListener { dialog, _ ->
                currentModulePreferences.setExcludedApps(excludedApps)
                dialog.dismiss()
            })
        // Select all adds every listed package missing from the list and saves at once. Remove all
        // drops only listed packages: excluded [a, x] with x not a launcher app becomes [x].
        builder.setNegativeButton(context.resources.getString(R.string.select_all),
            DialogInterface.OnClickListener { _, _ ->
                for (pack in packagenames) {
                    if (!excludedApps.contains(pack)) {
                        excludedApps.add(pack)
                    }
                }
                currentModulePreferences.setExcludedApps(excludedApps)
            })
        builder.setNeutralButton(context.resources.getString(R.string.remove_all),
            DialogInterface.OnClickListener { _, _ ->
                for (pack in packagenames) {
                    if (excludedApps.contains(pack)) {
                        excludedApps.remove(pack)
                    }
                }
                currentModulePreferences.setExcludedApps(excludedApps)
            })
        val cItems = items.toArray(arrayOf<CharSequence>())
        // Copies the Boolean list into the primitive array that setMultiChoiceItems expects; the
        // same array is updated as rows are toggled.
        val cSelections = BooleanArray(checkedItems.size)
        var counter = 0
        for (bool in checkedItems) {
            cSelections[counter] = bool
            counter++
        }
        builder.setMultiChoiceItems(
            cItems,
            cSelections,
            DialogInterface.OnMultiChoiceClickListener { _, indexSelected, isChecked ->
                cSelections[indexSelected] = isChecked
                // The contains checks keep each package at most once, even when one app has
                // several launcher rows.
                if (isChecked) {
                    if (!excludedApps.contains(packagenames[indexSelected])) {
                        excludedApps.add(packagenames[indexSelected])
                    }
                } else if (excludedApps.contains(packagenames[indexSelected])) {
                    excludedApps.remove(packagenames[indexSelected])
                }
            })
        // builder.show() creates and shows the dialog, so the positive button exists for
        // recoloring right after.
        val dialog: AlertDialog = builder.show()

        val pbutton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        pbutton.setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
    }

    /**
     * Produces one flag per launcher activity, true when its package is already excluded; with no
     * stored list every flag is false.
     */
    private fun listExcludedApps(context:Context): java.util.ArrayList<Boolean> {
        val checklist = ArrayList<Boolean>()
        val pkgAppsList = getpkgAppsList(context)
        val excludedApps = currentModulePreferences.getExcludedApps()
        for (appInfo in pkgAppsList) {
            try {
                if (excludedApps != null) {
                    checklist.add(excludedApps.contains(appInfo.activityInfo.packageName))
                } else {
                    checklist.add(false)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return checklist
    }

    /**
     * Each activity that handles ACTION_MAIN with CATEGORY_LAUNCHER gives one entry, so an app
     * with two launcher activities appears twice.
     */
    private fun getpkgAppsList(context:Context): List<ResolveInfo> {
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val packageManager = context.packageManager
        val pkgAppsList = packageManager.queryIntentActivities(mainIntent, 0)
        Collections.sort(pkgAppsList,
            object : java.util.Comparator<ResolveInfo> {
                private val collator: PackageItemInfo.DisplayNameComparator =
                    PackageItemInfo.DisplayNameComparator(packageManager)

                // Sorting uses the application's display name, while listAllApps shows the
                // activity's label, so displayed text and sort key can differ.
                override fun compare(lhs: ResolveInfo?, rhs: ResolveInfo?): Int {
                    val lhsPackage = lhs?.activityInfo?.applicationInfo
                    val rhsPackage = rhs?.activityInfo?.applicationInfo
                    return collator.compare(lhsPackage, rhsPackage)
                }
            })
        return pkgAppsList
    }

    private fun listAllPackagenames(context:Context): java.util.ArrayList<String> {
        val packagenamelist = ArrayList<String>()
        val pkgAppsList = getpkgAppsList(context)
        for (appInfo in pkgAppsList) {
            try {
                // Takes the package of each sorted entry; duplicates stay, keeping indexes aligned
                // with listAllApps.
                packagenamelist.add(appInfo.activityInfo.packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return packagenamelist
    }

    private fun listAllApps(context:Context): java.util.ArrayList<String> {
        val applist = ArrayList<String>()
        val pkgAppsList = getpkgAppsList(context)
        for (appInfo in pkgAppsList) {
            try {
                // Uses the activity's own label, which may differ from the app name used for
                // sorting.
                applist.add(
                    appInfo.activityInfo.loadLabel(context.packageManager).toString()
                )
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return applist
    }

}
