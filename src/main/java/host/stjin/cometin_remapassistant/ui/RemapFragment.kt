/*
 * Lets the user choose what the assistant trigger does in the remap assistant module: press one of
 * four system buttons, open an app (optionally a chosen activity), or run an entry from a shared
 * action list. The choice is kept in ModulePrefs as one action string, plus package and activity
 * for apps, and loadPrefs reads it back into the chips and subtitle texts. Each choice first goes
 * through Services.enableModule, and the controls only work while this app is the current default
 * assist app, which is detected by reflection on hidden platform classes. onCreateView must run
 * setValues and setPrefs before onResume, because rootView and the lateinit prefs are read there.
 * A preference listener registered in onResume and removed in onPause re-runs that refresh on
 * every stored change.
 */
package host.stjin.cometin_remapassistant.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageItemInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.UserHandle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip

import host.stjin.cometin.BaseSplitFragment
import host.stjin.cometin.R as CometinR
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin_remapassistant.R
import host.stjin.cometin_remapassistant._BOOT.Services
import host.stjin.cometin_remapassistant.prefs.ModulePrefs
import host.stjin.cometin_remapassistant.utils.Permissions

class RemapFragment : BaseSplitFragment("cometin_remapassistant"), View.OnClickListener {

    /**
     * Typed accessor for the stored action, activity and package; lateinit, so setPrefs must run
     * before loadPrefs or onClick touch it.
     */
    private lateinit var currentModulePreferences: ModulePrefs
    /**
     * Raw handle on the shared modules preference file, kept only to register and unregister
     * prefListener; it is null until setPrefs runs, which the safe calls in onPause and onResume
     * allow for.
     */
    private var modulePrefs: SharedPreferences? = null

    /**
     * Any key change in that file, including writes made by this fragment's own setters, re-runs
     * the onResume refresh so the chips and texts follow the stored state.
     */
    private val prefListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
        onResume()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.remapfragment_fragment, container, false)
        // Sets rootView, which onResume, onClick and the picker dialogs later use instead of the
        // local root.
        setValues(root)
        abstractInitViews(root)
        // Must come before onResume, which calls loadPrefs and needs currentModulePreferences to
        // be initialised.
        setPrefs(requireContext())
        // Catches the case where the module is enabled but the app no longer holds the assist
        // role.
        checkIfModuleCouldBeDisabled(requireContext())

        setAnnouncement(requireContext(), root)

        return root
    }

    private fun abstractInitViews(root: View) {
        setDefaultInsets()
        setChangelog(requireContext().resources.getString(R.string.module_changelog))
        initBottomSheet(requireContext(), root, root.findViewById(R.id.module_BottomAppBar), root.findViewById(R.id.module_BottomAppBar_ModuleInfo), "1.0.2")
    }

    private fun setValues(root: View) {
        rootView = root
        setParentView(root.findViewById(R.id.fragment_module_CL))
    }

    /**
     * Each click first tries to enable the module, and a choice is stored or a picker opened only
     * if that succeeds. loadPrefs runs either way, so a refused click still redraws the current
     * state and rewires the listeners.
     */
    override fun onClick(v: View) {
        val context = requireContext()
        if (enableModule()) {
            when (v.id) {
                // Button choices are stored as fixed strings that loadPrefs matches exactly to
                // check one chip.
                R.id.module_button_chip_back -> currentModulePreferences.setAction("button_back")
                R.id.module_button_chip_home -> currentModulePreferences.setAction("button_home")
                R.id.module_button_chip_power -> currentModulePreferences.setAction("button_power")
                R.id.module_button_chip_recents -> currentModulePreferences.setAction("button_recents")
                R.id.module_choose_app_button -> showApps(context, rootView)
                R.id.module_choose_action_button -> showActionList(context, rootView)
            }
        }
        loadPrefs(context, rootView)
    }


    /**
     * Returns true only when this app is the assist app and Services.enableModule accepts; on
     * success it also calls bootEnableModule. Without the assist role it shows the permissions
     * dialog instead. Any failure refreshes the screen through onResume before returning false.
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
     * Listeners are attached only while the assist role is held and are detached otherwise, so
     * without it taps on the chips and buttons do nothing; this runs at the end of every
     * loadPrefs.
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
        } else {
            root.findViewById<Chip>(R.id.module_button_chip_recents).setOnClickListener(null)
            root.findViewById<Chip>(R.id.module_button_chip_back).setOnClickListener(null)
            root.findViewById<Chip>(R.id.module_button_chip_home).setOnClickListener(null)
            root.findViewById<Chip>(R.id.module_button_chip_power).setOnClickListener(null)

            root.findViewById<MaterialButton>(R.id.module_choose_app_button)
                .setOnClickListener(null)
            root.findViewById<MaterialButton>(R.id.module_choose_action_button)
                .setOnClickListener(null)
        }
    }

    /**
     * Blanks all four chips and both subtitles so that loadPrefs starts from an empty view and an
     * earlier choice never stays visible.
     */
    private fun clearPrefs(root: View) {
        root.findViewById<Chip>(R.id.module_button_chip_home).isChecked = false
        root.findViewById<Chip>(R.id.module_button_chip_recents).isChecked = false
        root.findViewById<Chip>(R.id.module_button_chip_back).isChecked = false
        root.findViewById<Chip>(R.id.module_button_chip_power).isChecked = false

        root.findViewById<TextView>(R.id.module_LaunchappSubText).text = null
        root.findViewById<TextView>(R.id.module_ActionSubText).text = null
    }

    private fun loadPrefs(context: Context, root: View) {
        clearPrefs(root)
        // Prepending an empty string turns a null action into the text "null", which matches none
        // of the prefixes below, so nothing is shown when no action is set.
        val currentAction = "" + currentModulePreferences.action
        // Stored choices are only displayed while the module is enabled; otherwise the view stays
        // cleared.
        if (ModuleManager.getModuleStatus(context, "cometin_remapassistant")) {

            // Branch order matters: strings with the button prefix are tested first and must equal
            // one of the four values exactly, and any other value with that prefix checks no chip.
            if (currentAction.contains("button_")) {
                when (currentAction) {
                    "button_back" -> root.findViewById<Chip>(R.id.module_button_chip_back).isChecked =
                        true
                    "button_home" -> root.findViewById<Chip>(R.id.module_button_chip_home).isChecked =
                        true
                    "button_power" -> root.findViewById<Chip>(R.id.module_button_chip_power).isChecked =
                        true
                    "button_recents" -> root.findViewById<Chip>(R.id.module_button_chip_recents).isChecked =
                        true
                }
            } else if (!currentAction.startsWith("app_") && (currentAction.contains("accessibilityAction_") ||
                currentAction.contains("action_"))
            ) {
                // The startsWith("app_") guard keeps an app label that contains "action_" out of
                // this branch, for example "app_Quick action_s". Action prefs are shown by their
                // display name from actionReverseLookup. In the app branch below, "app_My_Notes"
                // shows "My_Notes", because only the first underscore is cut.
                root.findViewById<TextView>(R.id.module_ActionSubText).text =
                    context.resources.getString(
                        R.string.remapassistant_action_current,
                        actionReverseLookup(context, currentAction)
                    )
            } else if (currentAction.contains("app_")) {
                // The stored action is "app_" followed by the application label
                root.findViewById<TextView>(R.id.module_LaunchappSubText).text =
                    context.resources.getString(
                        R.string.remapassistant_app_current,
                        currentAction.substring(currentAction.indexOf('_') + 1)
                    )
            }
        }
        // Rewiring always comes last, so a loss of the assist role found in this pass disables the
        // controls at once.
        setOnClickListener(context, root)
    }

    /**
     * Paired with the registration at the end of onResume, so prefListener only fires while the
     * fragment is in the foreground.
     */
    override fun onPause() {
        super.onPause()
        modulePrefs?.unregisterOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * Runs on a real resume, on each stored preference change through prefListener, and after a
     * failed enableModule. It redraws the permission warning, and when the module is on it
     * dismisses the base class's module-disabled dialog and reloads the choices.
     */
    override fun onResume() {
        super.onResume()
        val context: Context = requireContext()
        setMainUIElements(context, rootView.findViewById(R.id.module_content_root_NSV))
        checkForPermissions(context, rootView)

        if (ModuleManager.getModuleStatus(context, "cometin_remapassistant")) {
            // The dialog is only dismissed when the base class reports that it has been
            // initialised.
            if (isModuleDisabledDialogInitialized()) {
                getModuleDisabledDialog().dismiss()
            }

            loadPrefs(context, rootView)

        }

        // The permissions dialog sets this just before opening settings; on the first resume after
        // that, the module is checked once more and the flag is cleared.
        if (returnsFromPermissionScreen) {
            checkIfModuleCouldBeDisabled(context)
            returnsFromPermissionScreen = false
        }

        modulePrefs?.registerOnSharedPreferenceChangeListener(prefListener)
    }

    /**
     * Hands over to the base class's moduleCouldBeDisabled only when the assist role is missing
     * and the module is still enabled.
     */
    private fun checkIfModuleCouldBeDisabled(context: Context) {
        if (checkMinimalPermissions(context) > 0) {
            if (ModuleManager.getModuleStatus(context, "cometin_remapassistant")) {
                moduleCouldBeDisabled(context, "cometin_remapassistant")
            }
        }
    }

    private fun permissionsRequiredDialog(context: Context) {
        val builder = AlertDialog.Builder(context)
        val alertDialog = builder.create()

        // The title is formatted with the missing-permission count from checkMinimalPermissions,
        // which is 0 or 1 here.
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
        ) { _, _ ->
            returnsFromPermissionScreen = true
            // The flag is set before leaving, so that onResume knows to recheck the module on
            // return.
            grantPermissions()
        }

        alertDialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            context.getString(CometinR.string.cancel)
        ) { dialog, _ -> dialog.dismiss() }

        // Dialog buttons exist only once the dialog is shown, so their colours are set in the show
        // listener.
        alertDialog.setOnShowListener {
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                ContextCompat.getColor(
                    context,
                    CometinR.color.colorAccent
                )
            )
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                ContextCompat.getColor(
                    context,
                    CometinR.color.grayish
                )
            )
        }

        alertDialog.show()

    }

    /**
     * Opens the system voice input settings so the user can make this app the assistant. The
     * result with request code 0 is not read here; the return is handled in onResume.
     */
    private fun grantPermissions() {
        startActivityForResult(Intent(Settings.ACTION_VOICE_INPUT_SETTINGS), 0)
    }

    /**
     * Shows the warning card while the assist role is missing. Its click target is looked up on
     * the host activity with the Cometin id rather than in this root, so if the activity has no
     * such view the safe call attaches no listener.
     */
    private fun checkForPermissions(context: Context, root: View) {
        if (checkMinimalPermissions(context) > 0) {
            root.findViewById<View>(R.id.module_warning_card_include).visibility = View.VISIBLE
            val warning_card =
                activity?.findViewById<MaterialCardView>(CometinR.id.module_warning_card_sub)
            warning_card?.setOnClickListener {
                permissionsRequiredDialog(context)
                // Reloading right after the dialog opens rewires or detaches the controls to match
                // the current role.
                loadPrefs(context, root)
            }

        } else {
            root.findViewById<View>(R.id.module_warning_card_include).visibility = View.GONE
        }
    }

    /**
     * Returns 1 unless the current assist component belongs to this package, and then returns 0.
     * Example: when another app is the assistant, or when the reflective lookup fails and yields
     * null, the result is 1. The lookup runs twice when it succeeds.
     */
    private fun checkMinimalPermissions(context: Context): Int {
        var permissionsRequired = 1
        if (getCurrentAssistWithReflection(context) != null) {
            permissionsRequired =
                if (getCurrentAssistWithReflection(context)!!.packageName == context.packageName) {
                    0
                } else {
                    1
                }
        }
        return permissionsRequired
    }

    /**
     * ModulePrefs holds the stored choice. The raw SharedPreferences on the PREF_modules file is
     * opened only so that its changes can be observed.
     */
    private fun setPrefs(context: Context) {
        currentModulePreferences = ModulePrefs(context)
        modulePrefs = context.getSharedPreferences(
            context.getString(CometinR.string.PREF_modules),
            Context.MODE_PRIVATE
        )
    }

    /**
     * Maps a stored pref to its display name by position, relying on LIST_ACTIONS_PREFS and
     * LIST_ACTIONS_NAMES being parallel arrays. Example: a pref found at index 3 shows the name at
     * index 3. The loop keeps the last match. When nothing matches, the raw pref string is
     * returned, so an unknown action still shows something.
     */
    private fun actionReverseLookup(context: Context, actionPref: String): String {
        var index = -1
        for (i in context.resources.getStringArray(R.array.LIST_ACTIONS_PREFS).indices) {
            if (context.resources.getStringArray(R.array.LIST_ACTIONS_PREFS)[i] == actionPref) {
                index = i
            }
        }
        if (index == -1) return actionPref
        return resources.getStringArray(R.array.LIST_ACTIONS_NAMES)[index]
    }

    /**
     * Reads the current user's assist component through hidden APIs: UserHandle.myUserId gives the
     * user id, and a new AssistUtils instance answers getAssistComponentForUser for that id. Any
     * reflection or invocation error is printed and turned into null, which
     * checkMinimalPermissions treats as not holding the assist role.
     */
    private fun getCurrentAssistWithReflection(context: Context): ComponentName? {
        val intReturn: Int
        val componentName: ComponentName?
        try {
            val userHandleClass = UserHandle::class.java
            var method = userHandleClass.getDeclaredMethod("myUserId")
            method.isAccessible = true

            intReturn = method.invoke(null) as Int
            val assistUtilClass = Class.forName("com.android.internal.app.AssistUtils")

            val constructors = assistUtilClass.getConstructor(Context::class.java)

            val entClass = constructors.newInstance(context)

            method = entClass.javaClass.getDeclaredMethod(
                "getAssistComponentForUser",
                Int::class.javaPrimitiveType
            )
            method.isAccessible = true
            componentName = method.invoke(entClass, intReturn) as ComponentName?
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        return componentName
    }

    /**
     * The label adapter and the package adapter come from two separate launcher queries sorted
     * with the same display-name comparator. Position id in the shown labels therefore picks the
     * package at the same position.
     */
    private fun showApps(context: Context, root: View) {

        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.select_app))
        val packageNameList = listAllApps(context)
        val packageNameAdapter = listAllPackagenames(context)

        builder.setNegativeButton(
            context.resources.getString(CometinR.string.cancel)
        ) { i, _ -> i.dismiss() }

        builder.setAdapter(
            packageNameList
        ) { _, id -> showActivities(context, root, packageNameAdapter.getItem(id)!!) }

        val alert = builder.show()
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            ContextCompat.getColor(
                context, CometinR.color.colorAccent
            )
        )
    }

    /**
     * Lists every activity the package declares. The neutral button stores an empty activity name,
     * which stands for the package's default activity.
     */
    private fun showActivities(context: Context, root: View, packageName: String) {

        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.select_activity))
        val activityList = listAllActivities(context, packageName)

        builder.setNegativeButton(
            context.resources.getString(CometinR.string.cancel)
        ) { i, _ -> i.dismiss() }
        builder.setNeutralButton(context.resources.getString(R.string.default_activity)) { dialog, _ ->
            setAppLaunch(context, "", packageName, root)
            dialog.dismiss()
        }

        builder.setAdapter(
            activityList
        ) { _, id -> setAppLaunch(context, activityList.getItem(id)!!, packageName, root) }

        val alert = builder.show()
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(
            ContextCompat.getColor(
                context, CometinR.color.colorAccent
            )
        )
    }

    private fun showActionList(context: Context, root: View) {

        val builder = AlertDialog.Builder(context)
        builder.setTitle(context.getString(R.string.select_action))
        // The list, shared with shake actions, ends with voice assist, which the assistant session
        // doesn't run: it is left out here.
        val actionList: ArrayAdapter<String> = ArrayAdapter(
            context,
            R.layout.remapfragment_list, context.resources.getStringArray(R.array.LIST_ACTIONS_NAMES).dropLast(1)
        )

        builder.setNegativeButton(
            context.resources.getString(CometinR.string.cancel)
        ) { i, _ -> i.dismiss() }

        // Only the last name was dropped, so position id in the shortened list still indexes the
        // matching entry of LIST_ACTIONS_PREFS.
        builder.setAdapter(actionList) { _, id ->
            setAction(
                context,
                context.resources.getStringArray(R.array.LIST_ACTIONS_PREFS)[id], root
            )
        }

        val alert = builder.show()
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
            ContextCompat.getColor(
                context, CometinR.color.colorAccent
            )
        )
    }

    /**
     * Storing the application label inside the action lets loadPrefs display it without another
     * package lookup, while the package and activity are saved beside it. If enableModule refuses,
     * nothing is written, but the view is still reloaded.
     */
    private fun setAppLaunch(
        context: Context,
        selectedActivity: String,
        selectedPackageName: String,
        root: View
    ) {
        if (Services.enableModule(activity, context)) {
            val pm = context.packageManager
            val ai: ApplicationInfo = pm.getApplicationInfo(selectedPackageName, PackageManager.GET_META_DATA)
            val applicationName = pm.getApplicationLabel(ai)
            currentModulePreferences.setAction("app_$applicationName")
            currentModulePreferences.setActivity(selectedActivity)
            currentModulePreferences.setPackagename(selectedPackageName)
        }
        loadPrefs(context, root)
    }

    /**
     * Saves the pref only when enableModule succeeds. It then reads the entry's flag in
     * LIST_ACTIONS_USE_ACCESSIBILITY at the same index, and a flag of 1 triggers the accessibility
     * prompt. Prefs missing from the list skip that check, and the check runs whether or not the
     * save happened.
     */
    private fun setAction(context: Context, actionPrefName: String, root: View) {
        if (Services.enableModule(activity, context)) {
            currentModulePreferences.setAction(actionPrefName)
        }

        val actionPrefs: Array<String> = context.resources.getStringArray(R.array.LIST_ACTIONS_PREFS)

        if (actionPrefs.contains(actionPrefName)) {
            if (context.resources.getIntArray(R.array.LIST_ACTIONS_USE_ACCESSIBILITY)[context.resources.getStringArray(
                    R.array.LIST_ACTIONS_PREFS
                ).indexOf(actionPrefName)] == 1) requiresAccessibilityDialog(context)
        }
        loadPrefs(context, root)
    }

    private fun requiresAccessibilityDialog(context: Context) {
        // Nothing is shown when this app already runs as an accessibility service. Otherwise the
        // dialog offers to open the system accessibility settings.
        if(!Permissions.amIAccessibilityService(context, false)) {
            val builder = AlertDialog.Builder(context)
            val alertDialog = builder.create()

            alertDialog.setTitle(
                context.getString(
                    R.string.accessibility_service_required
                )
            )

            alertDialog.setMessage(context.getString(R.string.accessibility_required_desc))

            alertDialog.setButton(
                AlertDialog.BUTTON_POSITIVE,
                context.getString(CometinR.string.grant_permissions)
            ) { _, _ ->
                startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
            }

            alertDialog.setButton(
                AlertDialog.BUTTON_NEGATIVE,
                context.getString(CometinR.string.cancel)
            ) { dialog, _ -> dialog.dismiss() }

            alertDialog.setOnShowListener {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                    ContextCompat.getColor(
                        context,
                        CometinR.color.colorAccent
                    )
                )
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                    ContextCompat.getColor(
                        context,
                        CometinR.color.grayish
                    )
                )
            }

            alertDialog.show()
        }
    }

    /**
     * A package that cannot be found is logged and gives an empty list. The activity dialog then
     * offers only the default and cancel buttons.
     */
    private fun listAllActivities(context: Context, packageName: String): ArrayAdapter<String> {
        val pm = context.packageManager
        val alist: ArrayAdapter<String> = ArrayAdapter(context, R.layout.remapfragment_list)

        try {
            val packageInfo =
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)

            for (activity in packageInfo.activities) {
                alist.add(activity.name)
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        return alist
    }

    /**
     * Queries every launcher entry point (MAIN plus LAUNCHER), so an app with several launcher
     * activities appears once for each of them. Sorting by the application's display name makes
     * the order repeatable, which showApps depends on when it pairs labels with package names.
     */
    private fun getpkgAppsList(context: Context): List<ResolveInfo> {
        val packageManager = context.packageManager
        val i = Intent(Intent.ACTION_MAIN, null)
        i.addCategory(Intent.CATEGORY_LAUNCHER)

        val allApps = packageManager.queryIntentActivities(
            i,
            0
        )
        val displayNameComparator = PackageItemInfo.DisplayNameComparator(packageManager)
        allApps.sortWith { resolveInfo1, resolveInfo2 ->
            displayNameComparator.compare(
                resolveInfo1?.activityInfo?.applicationInfo,
                resolveInfo2?.activityInfo?.applicationInfo
            )
        }
        return allApps
    }

    /**
     * Each entry is the launcher activity's label, one per query result, in the order given by
     * getpkgAppsList.
     */
    private fun listAllApps(context: Context): ArrayAdapter<String> {
        val alist: ArrayAdapter<String> = ArrayAdapter(context, R.layout.remapfragment_list)

        for (i in getpkgAppsList(context)) {
            try {
                alist.add(i.activityInfo.loadLabel(context.packageManager).toString())
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        return alist
    }

    /**
     * Has the same order and length as listAllApps but holds package names instead of labels, so
     * both lists can be indexed with the same position.
     */
    private fun listAllPackagenames(context: Context): ArrayAdapter<String> {
        val alist: ArrayAdapter<String> = ArrayAdapter(context, R.layout.remapfragment_list)

        for (i in getpkgAppsList(context)) {
            try {
                alist.add(i.activityInfo.packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }

        return alist
    }


    private fun setAnnouncement(context: Context, root: View) {
    }
}
