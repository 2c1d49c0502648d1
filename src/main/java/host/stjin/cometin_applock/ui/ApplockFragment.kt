/*
 * Drives the settings screen of the app-lock module: enabling the module once overlay and
 * usage-access permissions are granted, toggling the immediate-lock option, and picking which
 * launcher apps are locked. onCreateView builds the view, loads preferences and disables the
 * module if its AppCheckServices service is not running. onResume then redraws everything and
 * re-binds listeners through loadPrefs, which first detaches listeners so that setting state from
 * code never runs the toggle handlers. A shared-preference listener is registered in onResume and
 * unregistered in onPause, so a preference change while the screen is visible reruns onResume. The
 * app picker builds three parallel lists from the same sorted launcher query, so one index links a
 * label, its checked flag and its package name.
 */
package host.stjin.cometin_applock.ui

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
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.ServiceTools.isMyServiceRunning
import host.stjin.cometin_applock.R
import host.stjin.cometin_applock._BOOT.Services
import host.stjin.cometin_applock.prefs.ModulePrefs
import host.stjin.cometin_applock.service.AppCheckServices
import host.stjin.cometin_applock.utils.ServiceTools
import host.stjin.expandablecardview.ExpandableCardView
import host.stjin.cometin.R as CometinR

/**
 * The fragment is its own click listener, so every registered button and card click goes to
 * onClick. The module id given to the base class is the same one later passed to
 * ModuleManager.getModuleStatus.
 */
class ApplockFragment : BaseSplitFragment("cometin_applock"), View.OnClickListener {

    /**
     * Set in setPrefs during onCreateView. onResume reads it through loadPrefs, so setPrefs has to
     * run before the first resume.
     */
    private lateinit var currentModulePreferences: ModulePrefs
    /**
     * Stays null until setPrefs runs, and registering or unregistering the listener is skipped
     * while it is null.
     */
    private var modulePrefs: SharedPreferences? = null
    /**
     * The changed key is ignored. Any write to the module preference file calls onResume directly,
     * which also repeats super.onResume, so the whole screen is rebuilt.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, s ->
        onResume()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // setValues runs first so the base class holds the root view before the helpers that
        // follow use it.
        return inflater.inflate(R.layout.applockfragment_fragment, container, false).also {
            setValues(it)
            abstractInitViews(it)
            setPrefs(requireContext())
            checkIfModuleCouldBeDisabled(requireContext(), it)
            setAnnouncement(requireContext(), it)
        }
    }

    private fun abstractInitViews(root: View) {
        setDefaultInsets()
        setChangelog(requireContext().resources.getString(R.string.module_changelog))
        initBottomSheet(requireContext(), root, root.findViewById(R.id.module_BottomAppBar), root.findViewById(R.id.module_BottomAppBar_ModuleInfo), "1.2.1")

    }

    private fun setValues(root: View) {
        setRootView(root)
        setParentView(root.findViewById(R.id.fragment_module_CL))

    }

    /**
     * Returns true only when no permission is missing, Services.enableModule succeeds and a
     * password is already set up; in that case the app-check service is started. If there is no
     * password yet, it opens ConfigurePasswordActivity itself and returns false. As a result the
     * password screen opens exactly once on either path from the configure button.
     */
    private fun enableModule(context: Context): Boolean {
        if (checkMinimalPermissions(requireContext()) == 0) {
            if (Services.enableModule(activity, requireContext())) {
                if (currentModulePreferences.getIsSetup()) {
                    Services.startAppCheckServices(context)
                    return true
                }
                startActivity(Intent(context, ConfigurePasswordActivity::class.java))
            }
        } else {
            // With missing permissions the module is left untouched and only the dialog is shown;
            // onResume still refreshes the screen afterwards.
            permissionsRequiredDialog(requireContext())
        }
        onResume()
        return false
    }


    /**
     * While any permission is missing, all three click targets are detached so they do nothing.
     * The warning card set up in checkForPermissions is then the only way forward.
     */
    private fun setOnClickListener(context: Context, root: View) {

        if (checkMinimalPermissions(context) == 0) {
            root.findViewById<MaterialButton>(R.id.module_card_lock_apps_button).setOnClickListener(this)
            root.findViewById<MaterialButton>(R.id.module_card_lock_apps_configure_password).setOnClickListener(this)

            root.findViewById<MaterialCardView>(R.id.module_immediateLockEnableCard).setOnClickListener(this)
        } else {
            root.findViewById<MaterialButton>(R.id.module_card_lock_apps_button).setOnClickListener(null)
            root.findViewById<MaterialButton>(R.id.module_card_lock_apps_configure_password).setOnClickListener(null)
            root.findViewById<MaterialCardView>(R.id.module_immediateLockEnableCard).setOnClickListener(null)
        }
    }

    /**
     * Listeners are removed before loadPrefs writes the stored state into the widgets. Otherwise
     * those writes could call toggleTurnScreenOff and onResume again.
     */
    private fun clearPrefs(root: View) {

        root.findViewById<ExpandableCardView>(R.id.module_card_always_lock_apps).removeOnSwitchChangeListener()
        root.findViewById<ExpandableCardView>(R.id.module_card_always_lock_apps).setSwitchEnabled(false)

        root.findViewById<SwitchMaterial>(R.id.module_immediateLockEnableSwitch).setOnCheckedChangeListener(null)

        root.findViewById<SwitchMaterial>(R.id.module_immediateLockEnableSwitch).isEnabled = false
    }


    /**
     * The switch and the expandable card both show the same getImmediateLock value, and the reveal
     * animation follows it too.
     */
    private fun loadPrefs(context: Context, root: View) {
        clearPrefs(root)
        root.findViewById<SwitchMaterial>(R.id.module_immediateLockEnableSwitch).isChecked = currentModulePreferences.getImmediateLock()
        root.findViewById<ExpandableCardView>(R.id.module_card_always_lock_apps).setSwitch(currentModulePreferences.getImmediateLock())
        revealingCircleAnimationOnView(context, root.findViewById(R.id.module_immediateLockEnableCard_background_color), root.findViewById(R.id.module_immediateLockEnableText), currentModulePreferences.getImmediateLock())


        setOnClickListener(context, root)
        setSwitchListeners(context, root)
    }

    /**
     * The isPressed checks in both listeners let only user touches through. Changes made from
     * code, such as those in loadPrefs, leave the preference alone.
     */
    private fun setSwitchListeners(context: Context, root: View) {

        root.findViewById<ExpandableCardView>(R.id.module_card_always_lock_apps).setSwitchEnabled(true)
        root.findViewById<ExpandableCardView>(R.id.module_card_always_lock_apps).setOnSwitchChangeListener { button: View?, b: Boolean ->
            if (button?.isPressed!!) {
                toggleTurnScreenOff(context, overrideValue = b, root)
                onResume()
            }
        }

        root.findViewById<SwitchMaterial>(R.id.module_immediateLockEnableSwitch).isEnabled = true
        root.findViewById<SwitchMaterial>(R.id.module_immediateLockEnableSwitch).setOnCheckedChangeListener { button: CompoundButton, b: Boolean ->
            if (button.isPressed) {
                toggleTurnScreenOff(context, overrideValue = b, root)
                onResume()
            }
        }
    }


    /**
     * A non-null overrideValue sets the state directly (used by the switches). Null flips the
     * stored value (used by the card tap); for example, stored true with null becomes false.
     * Turning immediate lock off also runs checkIfModuleCouldBeDisabled, while turning it on only
     * refreshes the screen.
     */
    private fun toggleTurnScreenOff(context: Context, overrideValue: Boolean? = null, root: View) {
        if (overrideValue != null) {
            if (overrideValue) {
                currentModulePreferences.setImmediateLock(true)
                onResume()
            } else {
                currentModulePreferences.setImmediateLock(false)
                checkIfModuleCouldBeDisabled(context, root)

            }
        } else {
            if (!currentModulePreferences.getImmediateLock()) {
                currentModulePreferences.setImmediateLock(true)
                onResume()
            } else {
                currentModulePreferences.setImmediateLock(false)
                checkIfModuleCouldBeDisabled(context, root)
            }
        }

    }


    /**
     * Every click ends with loadPrefs, so widget state and listeners are rebuilt even for ids not
     * matched below.
     */
    override fun onClick(view: View) {

        val context = requireContext()

        when (view.id) {
            R.id.module_card_lock_apps_button -> {
                showApps(context)
            }

            R.id.module_card_lock_apps_configure_password -> {
                // enableModule already opens the password screen when no password exists, so a
                // second start here only happens when setup was done.
                if (enableModule(context)) {
                    startActivity(Intent(context, ConfigurePasswordActivity::class.java))
                }
            }

            R.id.module_immediateLockEnableCard -> {
                toggleTurnScreenOff(context, root = rootView)
            }
        }
        loadPrefs(context, rootView)
    }


    override fun onPause() {
        super.onPause()
        modulePrefs?.unregisterOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * Registration here pairs with the unregister in onPause, so preference changes only redraw a
     * visible fragment.
     */
    override fun onResume() {
        super.onResume()

        setMainUIElements(requireContext(), rootView.findViewById(R.id.module_content_root_NSV))
        checkForPermissions(requireContext(), rootView)
        // Preferences are loaded and listeners attached only while the module is enabled. Enabling
        // it also closes the module-disabled dialog, but only if the base class has created one.
        if (ModuleManager.getModuleStatus(requireContext(), "cometin_applock")) {
            if (isModuleDisabledDialogInitialized()) {
                getModuleDisabledDialog().dismiss()
            }
            loadPrefs(requireContext(), rootView)
        }
        // The flag is set when the user leaves for the permission screens from the dialog, so the
        // service check reruns once on return and the flag is then cleared.
        if (getReturnsFromPermissionScreen()) {
            checkIfModuleCouldBeDisabled(requireContext(), rootView)
            setReturnsFromPermissionScreen(false)
        }
        modulePrefs?.registerOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * Does nothing if AppCheckServices is running or the module is already off. Otherwise it stops
     * and disables the module and shows a snackbar whose action re-enables it and calls
     * bootEnableModule.
     */
    private fun checkIfModuleCouldBeDisabled(context: Context, root: View) {
        if (!checkIfServiceIsRunning(context)) {
            if (ModuleManager.getModuleStatus(context, "cometin_applock")) {
                Services.stopAndDisableModule(context, false)
                setSnackbar(Snackbar.make(root, context.getString(CometinR.string.module_disabled_crashed), Snackbar.LENGTH_LONG).setAction(context.getString(CometinR.string.enable)) {
                    if (Services.enableModule(activity, context)) {
                        Services.bootEnableModule(context)
                    }
                })
                // The snackbar was stored by setSnackbar on the line above, so it is non-null
                // here.
                snackbar!!.show()
            }
        }
    }


    private fun setAnnouncement(context: Context, root: View) {
        addAnnouncement(context, root, context.resources.getString(R.string.Lockcometin), context.resources.getString(R.string.Lockcometin_desc))
    }


    /**
     * The title is formatted with the number of missing permissions, for example 2 when both
     * overlay and usage access are absent.
     */
    private fun permissionsRequiredDialog(context: Context) {
        val alertDialog: AlertDialog = AlertDialog.Builder(context).create()
        alertDialog.setTitle(context.getString(CometinR.string.permissions_required, checkMinimalPermissions(context)))
        alertDialog.setMessage(context.getString(CometinR.string.permissions_required_desc))
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(CometinR.string.grant_permissions)) { _, _ ->
            setReturnsFromPermissionScreen(true)
            grantPermissions(context)

        }
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(CometinR.string.cancel)) { dialog, _ ->
            dialog.dismiss()

        }

        // The colours are set inside the show listener because AlertDialog only returns its
        // buttons after it has been shown.
        alertDialog.setOnShowListener {
            val button1 = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
            button1.setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))
            val button2 = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            button2.setTextColor(ContextCompat.getColor(context, CometinR.color.grayish))
        }

        alertDialog.show()
    }


    /**
     * When both permissions are missing, both settings screens are started one after the other,
     * and the usage-access screen lands on top. Each screen is started only if its permission is
     * missing.
     */
    private fun grantPermissions(context: Context) {
        if (!Settings.canDrawOverlays(context)) {
            val intent = Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }


        if (!ServiceTools.hasUsageStatsPermission(context)) {
            val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
            startActivityForResult(intent, 0)
        }
    }


    /**
     * The click listener sits on a view looked up through the activity, and it is reattached on
     * every resume while permissions are missing.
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


    private fun checkIfServiceIsRunning(context: Context): Boolean {
        return isMyServiceRunning(context, AppCheckServices::class.java)
    }

    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
        modulePrefs = context.getSharedPreferences(context.getString(CometinR.string.PREF_modules), Context.MODE_PRIVATE)
    }

    /**
     * Counts missing critical permissions, from 0 to 2: one for drawing overlays and one for usage
     * stats. Callers treat 0 as all granted.
     */
    private fun checkMinimalPermissions(context: Context): Int {
        var missingCriticalPermissions = 0

        if (!Settings.canDrawOverlays(context))
            missingCriticalPermissions++

        if (!ServiceTools.hasUsageStatsPermission(context))
            missingCriticalPermissions++

        return missingCriticalPermissions
    }


    /**
     * lockedApps is a mutable copy, so changing checkboxes is saved only by Save, Select all or
     * Remove all. Because the lists share one order, checking the item at index 2 adds
     * appnpackage[2].
     */
    private fun showApps(context: Context) {
        val lockedApps = currentModulePreferences.getLockedApps()!!.toMutableSet()
        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.select_app))
        val appnames = listAllApps(context)
        val appselected = listLockedApps(context)
        val appnpackage = listAllPackagenames(context)
        builder.setPositiveButton(context.resources.getString(R.string.save)) { dialog, _ ->
            currentModulePreferences.setLockedApps(lockedApps)
            dialog.dismiss()
        }
        // The negative button serves as select-all. It adds every listed package but keeps locked
        // entries that are not in the list.
        builder.setNegativeButton(context.resources.getString(R.string.select_all)) { _, _ ->
            for (packageName in appnpackage!!) {
                if (!lockedApps.contains(packageName)) {
                    lockedApps.add(packageName)
                }
            }
            currentModulePreferences.setLockedApps(lockedApps)
        }
        // Removes only the packages shown in the list, so locked entries for apps missing from the
        // launcher query stay stored.
        builder.setNeutralButton(context.resources.getString(R.string.remove_all)) { _, _ ->
            for (packageName in appnpackage!!) {
                if (lockedApps.contains(packageName)) {
                    lockedApps.remove(packageName)
                }
            }
            currentModulePreferences.setLockedApps(lockedApps)
        }
        val appsnamesarray = appnames!!.toTypedArray<CharSequence?>()
        // setMultiChoiceItems needs a primitive BooleanArray, so the boxed flags are copied across
        // index by index.
        var appsselectedarray = BooleanArray(appselected!!.size)
        var index = 0
        for (selected in appselected) {
            appsselectedarray[index] = selected
            index++
        }
        builder.setMultiChoiceItems(appsnamesarray, appsselectedarray) { _: DialogInterface?, which: Int, isChecked: Boolean ->
            appsselectedarray[which] = isChecked
            if (isChecked) {
                if (!lockedApps.contains(appnpackage!![which])) {
                    lockedApps.add(appnpackage[which])
                }
            } else {
                if (lockedApps.contains(appnpackage!![which])) {
                    lockedApps.remove(appnpackage[which])
                }
            }
        }

        val dialog = builder.show()
        // The button can only be fetched after show has returned the dialog.
        val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        positiveButton.setTextColor(ContextCompat.getColor(context, CometinR.color.colorAccent))

    }

    /**
     * Produces one flag per launcher activity, in the same order as the other lists. A null stored
     * set leaves every flag false.
     */
    private fun listLockedApps(context: Context): ArrayList<Boolean>? {
        val lockedFlags = ArrayList<Boolean>()
        val pkgAppsList = getpkgAppsList(context)
        val lockedApps = currentModulePreferences.getLockedApps()

        for (res in pkgAppsList) {
            try {
                // The elvis operator binds tighter than ==, so a null set counts as not locked.
                if (lockedApps?.contains(res.activityInfo.packageName) ?: false == true) {
                    lockedFlags.add(true)
                } else {
                    lockedFlags.add(false)
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return lockedFlags
    }


    private fun listAllPackagenames(context: Context): ArrayList<String>? {
        val apps = ArrayList<String>()
        val pkgAppsList = getpkgAppsList(context)
        for (res in pkgAppsList) {
            try {
                apps.add(res.activityInfo.packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return apps
    }

    /**
     * Queries activities that match MAIN plus LAUNCHER and sorts them by the display name of the
     * owning application. Each call queries again, so the three lists built in showApps line up
     * only if the installed apps don't change between calls.
     */
    private fun getpkgAppsList(context: Context): MutableList<ResolveInfo> {
        val mainIntent = Intent(Intent.ACTION_MAIN, null)
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        val pkgAppsList: MutableList<ResolveInfo> = context.packageManager.queryIntentActivities(mainIntent, 0)!!

        // Sort by the display name of the owning application
        val comparator = PackageItemInfo.DisplayNameComparator(
                context.packageManager
        )
        // The safe calls pass null application info to the comparator when an entry has no
        // activity info.
        pkgAppsList.sortWith { first, second ->
            comparator.compare(first.activityInfo?.applicationInfo, second.activityInfo?.applicationInfo)
        }

        return pkgAppsList
    }

    /**
     * The shown labels are loaded from the activity, while the sort uses the owning application's
     * display name, so the two strings can differ for some entries.
     */
    private fun listAllApps(context: Context): ArrayList<String>? {
        val apps = ArrayList<String>()
        val pkgAppsList = getpkgAppsList(context)
        for (res in pkgAppsList) {
            try {
                apps.add(res.activityInfo.loadLabel(context.packageManager).toString())
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return apps
    }

}
