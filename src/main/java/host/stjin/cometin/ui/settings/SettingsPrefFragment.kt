/*
 * Builds the app's settings screen from the preference XML and attaches handlers that start or
 * stop the component service, open system screens, clear the cache and logs, reset the
 * introduction, and manage which modules may use secure settings. onCreatePreferences attaches
 * every handler once and creates the main-thread handler. onResume then registers the
 * shared-preference listener and starts a task that reruns setSwitchListener every two seconds, so
 * the secure-settings rows follow the current permission state; onPause undoes both. The set of
 * modules allowed to use secure settings is stored under "use_secure_settings_modules_list", and
 * several methods read it, edit a copy and write it back through SettingsManager. Uninstalling is
 * split across two steps: a click sets shouldUninstall and opens the device admin settings, and
 * the next onResume launches the delete request.
 */
package host.stjin.cometin.ui.settings

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.RecyclerView

import host.stjin.cometin.ComponentService
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin.cache.CacheManager
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.settings.IntroductionManager
import host.stjin.cometin.settings.SettingsManager
import host.stjin.cometin.utils.log.LogClass
import host.stjin.cometin.utils.securesettings.GlobalPermissions
import host.stjin.cometin.utils.securesettings.SecurePermissions
import host.stjin.cometin.utils.securesettings.hasWriteSecurePermissions

class SettingsPrefFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set by the uninstall click and read in onResume. When the user comes back from the device
     * administrator screen, the flag triggers the uninstall request. It is cleared before that
     * request starts, so later resumes do not repeat it.
     */
    private var shouldUninstall: Boolean = false

    /**
     * Clears the reserved icon gap on this preference. If it is a group, the method recurses into
     * every child, so passing a screen or category flattens its whole subtree. A preference that
     * is not a group ends the recursion.
     */
    fun setAllPreferencesToAvoidHavingExtraSpace(preference: Preference) {
        preference.isIconSpaceReserved = false
        if (preference is PreferenceGroup) {
            for (preferenceIndex in 0 until preference.preferenceCount) {
                setAllPreferencesToAvoidHavingExtraSpace(preference.getPreference(preferenceIndex))
            }
        }
    }

    /**
     * Flattens the icon space before the base class receives the screen, so the first layout
     * already has no gap. A null screen is passed through unchanged.
     */
    override fun setPreferenceScreen(preferenceScreen: PreferenceScreen?) {
        if (preferenceScreen != null) {
            setAllPreferencesToAvoidHavingExtraSpace(preferenceScreen)
        }
        super.setPreferenceScreen(preferenceScreen)
    }

    /**
     * The library calls onPreferenceHierarchyChange when preferences are added or changed after
     * the screen was set. Reapplying the flattening there covers those later preferences, which
     * setPreferenceScreen alone would miss. The screen passed in is asserted non-null.
     */
    override fun onCreateAdapter(preferenceScreen: PreferenceScreen?): RecyclerView.Adapter<*> {
        return object :
            PreferenceGroupAdapter(preferenceScreen!!) {
            override fun onPreferenceHierarchyChange(preference: Preference?) {
                preference?.let { setAllPreferencesToAvoidHavingExtraSpace(it) }
                super.onPreferenceHierarchyChange(preference)
            }
        }
    }

    /**
     * This listener is registered only between onResume and onPause. For the "dark_mode" key, true
     * forces night mode and false follows the system setting; MainActivity.delegateApp is then
     * called to apply the change. Other keys are ignored. The cast requires the host activity to
     * be MainActivity.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        if (key.equals("dark_mode")) {
            if (sharedPreferences!!.getBoolean("dark_mode", false)) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
            (activity as MainActivity).delegateApp()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView.overScrollMode = View.OVER_SCROLL_NEVER
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // This must run before the listener setup below, because each helper looks up its
        // preference by key and asserts that the lookup is non-null.
        addPreferencesFromResource(R.xml.app_preferences)

        setUninstallListener(requireContext())
        clearCacheListener(requireContext())
        setDisableAllModulesListener(requireContext())
        resetAllModulesListener(requireContext())
        resetIntroduction(requireContext())
        clearLogsListener(requireContext())
        setSwitchListener(requireContext())
        // mainHandler is lateinit and is used by onResume and the periodic task.
        // PreferenceFragmentCompat calls onCreatePreferences during onCreate, so the handler
        // exists before the first onResume.
        mainHandler = Handler(Looper.getMainLooper())
    }

    /**
     * Sets the summary or click action of the secure-settings row, the service switch, the battery
     * optimisation row, and the visibility and handlers of the three secure-settings rows.
     * checkSecureSettingsTask calls this again every two seconds. Each call assigns listeners,
     * summaries and visibility again, so new values replace the old ones instead of adding to
     * them.
     */
    private fun setSwitchListener(context: Context) {
        val hasWriteSecurePermissions = context.hasWriteSecurePermissions()
        val secureSettings = findPreference<Preference>("secure_settings")!!
        if (hasWriteSecurePermissions) {
            secureSettings.summary =
                context.resources.getString(R.string.secure_settings_already_given)
        } else {
            // Without the permission, tapping the row opens a help page through a generic
            // ACTION_VIEW intent.
            secureSettings.onPreferenceClickListener =
                Preference.OnPreferenceClickListener { // open browser or intent here
                    val i = Intent(Intent.ACTION_VIEW)
                    i.data = Uri.parse("https://helpdesk.example/kb/faq.php?id=5")
                    startActivity(i)
                    true
                }
        }
        val useSecureSettings = findPreference<SwitchPreference>("use_secure_settings")!!
        val restoreSecureSettings = findPreference<Preference>("restore_secure_settings")!!
        val secureSettingsPerModule = findPreference<Preference>("secure_settings_per_module")!!
        // This lookup is nullable, so the summary updates below are skipped if the row is null.
        // The row is then asserted non-null when its click listener is set.
        val batteryOptimization = findPreference<Preference>("battery_optimization")

        val resumeOnBoot: SwitchPreference? = findPreference<SwitchPreference>("run_componentservice")
        resumeOnBoot!!.onPreferenceChangeListener =
            object : Preference.OnPreferenceChangeListener {
                // onPreferenceChange runs before the new value is stored, so isChecked still holds
                // the old state. If it is checked, the user is turning the switch off and the
                // service is stopped. If it is unchecked, the switch is being turned on and the
                // service starts: with startForegroundService from Android O, or startService on
                // older versions. Returning true lets the change be saved.
                override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                    if (resumeOnBoot.isChecked) {
                        val serviceIntent = Intent(context, ComponentService::class.java)
                        context.stopService(serviceIntent)
                    } else {
                        val serviceIntent = Intent(context, ComponentService::class.java)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(serviceIntent)
                        } else {
                            context.startService(serviceIntent)
                        }
                    }
                    return true
                }
            }

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The summary shows whether the package is already exempt from battery optimisations.
        // Because this method reruns every two seconds, the text updates soon after the user
        // returns from the system screen.
        if (powerManager.isIgnoringBatteryOptimizations(context.packageName)) {
            batteryOptimization?.summary =
                context.resources.getString(R.string.cometin_excluded_from_battery_optimizations)
        } else {
            batteryOptimization?.summary =
                context.resources.getString(R.string.battery_optimization_desc)
        }

        batteryOptimization!!.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                // Opens the system list of battery optimisation exemptions with request code 0.
                startActivityForResult(
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                    0
                )
                true
            }


        // These rows are shown only while the app holds secure-settings write access. The
        // per-module row is visible only when useSecureSettings is checked. Because of the
        // two-second rerun, toggling that switch shows or hides the per-module row within about
        // two seconds.
        if (hasWriteSecurePermissions) {
            useSecureSettings.isVisible = true
            restoreSecureSettings.isVisible = true
            secureSettingsPerModule.isVisible = useSecureSettings.isChecked

            secureSettingsPerModule.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {
                    showPerModuleDialog(context)
                    true
                }

            restoreSecureSettings.onPreferenceClickListener =
                Preference.OnPreferenceClickListener {

                    // Success needs both restores to return true. Because && short-circuits,
                    // SecurePermissions.restoreToDefault is skipped when
                    // GlobalPermissions.restoreToDefault returns false, and the failure toast is
                    // shown.
                    if (GlobalPermissions.restoreToDefault(context) && SecurePermissions.restoreToDefault(
                            context
                        )
                    ) {
                        Toast.makeText(
                            context,
                            context.resources.getString(R.string.restore_success),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(
                            context,
                            context.resources.getString(R.string.restore_failed_no_write_permissions),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    true
                }

            useSecureSettings.onPreferenceChangeListener =
                object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
                        // isChecked is still the old state here, so true means the switch is being
                        // turned off. In that case the code removes installed modules from the
                        // stored set, asks ModuleManager to disable modules that use secure
                        // settings, and restores the global and secure values to their defaults. A
                        // toast reports the result.
                        if (useSecureSettings.isChecked) {
                            disableAllModulesForSecureSettings(context)
                            val moduleManager = ModuleManager(
                                context
                            )
                            moduleManager.disableAllModulesWithSecureSettings()
                            if (GlobalPermissions.restoreToDefault(context) && SecurePermissions.restoreToDefault(
                                    context
                                )
                            ) {
                                Toast.makeText(
                                    context,
                                    context.resources.getString(R.string.restore_success),
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                Toast.makeText(
                                    context,
                                    context.resources.getString(R.string.restore_failed_no_write_permissions),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        } else {
                            // Turning the switch on shows a dialog that a tap outside it cannot
                            // close. "Understood" adds every supporting module to the stored set.
                            // "Disable" removes the installed modules from the set and unchecks
                            // the switch again. The change itself is accepted because this
                            // listener returns true.
                            val dialog = AlertDialog.Builder(context).create()
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.setTitle(context.getString(R.string.secure_settings_enabled))
                            dialog.setMessage(context.getString(R.string.secure_settings_enabled_desc))
                            dialog.setButton(
                                AlertDialog.BUTTON_POSITIVE,
                                context.getString(R.string.understood)
                            ) { _, _ ->
                                enableAllModulesForSecureSettings(context)
                                dialog.dismiss()
                            }
                            dialog.setButton(
                                AlertDialog.BUTTON_NEGATIVE,
                                context.getString(R.string.disable)
                            ) { di, _ ->
                                disableAllModulesForSecureSettings(context)
                                useSecureSettings.isChecked = false
                                di.dismiss()
                            }
                            // Button colours are set in the show listener because getButton
                            // returns the buttons only after the dialog has been shown.
                            dialog.setOnShowListener {
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(
                                        ContextCompat.getColor(
                                            context,
                                            R.color.colorAccent
                                        )
                                    )
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                    .setTextColor(
                                        ContextCompat.getColor(
                                            context,
                                            R.color.grayish
                                        )
                                    )
                            }
                            dialog.show()
                        }
                        return true
                    }
                }
        } else {
            secureSettingsPerModule.isVisible = false
            useSecureSettings.isVisible = false
            restoreSecureSettings.isVisible = false
        }
    }

    /**
     * Works on a mutable copy of the stored set and adds the ID of each module that supports
     * secure settings; IDs already present are kept once, as in any set. Example: stored {a} with
     * supported [a, b] gives {a, b}. The stored value is asserted non-null.
     */
    fun enableAllModulesForSecureSettings(context: Context) {
        val moduleManager = ModuleManager(context)
        val settings = SettingsManager(context)
        val rawEnabledModules =
            settings.getStringSet("use_secure_settings_modules_list")!!.toMutableSet()
        for (module in moduleManager.getInstalledModulesWithSupportForSecureSettings()) {
            if (!rawEnabledModules.contains(module)) {
                rawEnabledModules.add(module)
            }
        }
        settings.putStringSet("use_secure_settings_modules_list", rawEnabledModules)
    }

    /**
     * Removes the ID of every installed module, including modules without secure-settings support.
     * IDs of modules that are not installed stay in the set. Example: stored {a, x} with installed
     * [a, b] gives {x}.
     */
    fun disableAllModulesForSecureSettings(context: Context) {
        val moduleManager = ModuleManager(context)
        val settings = SettingsManager(context)
        val rawEnabledModules =
            settings.getStringSet("use_secure_settings_modules_list")!!.toMutableSet()
        for (module in moduleManager.getInstalledModules()) {
            if (rawEnabledModules.contains(module)) {
                rawEnabledModules.remove(module)
            }
        }
        settings.putStringSet("use_secure_settings_modules_list", rawEnabledModules)
    }

    /**
     * Shows a checklist of modules that support secure settings. Names, checked states and IDs are
     * three lists, each built from its own getInstalledModulesWithSupportForSecureSettings call,
     * so the index "which" matches across them only if those calls return the same order. Each tap
     * writes the stored set at once; Save only closes the dialog.
     */
    private fun showPerModuleDialog(context: Context) {
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(context)

        alertDialog.setTitle(context.getString(R.string.select_modules_that_should_use_secure_settings))
        val availableModules: ArrayList<String> = listAllModules(context)
        val activeModules: ArrayList<Boolean> = listEnabledModules(context)
        val allModulesID = listAllModulesID(context)

        alertDialog.setPositiveButton(context.resources.getString(R.string.save)) { di, _ ->
            di.dismiss()
        }

        // The dialog shares this array, and the tap handler keeps it updated so the checkboxes
        // match the user's choices.
        val checkedModules = activeModules.toBooleanArray()
        alertDialog.setMultiChoiceItems(
            availableModules.toTypedArray<CharSequence>(),
            checkedModules
        ) { _, which, isChecked ->
            checkedModules[which] = isChecked
            val settings = SettingsManager(context)
            val rawEnabledModules =
                settings.getStringSet("use_secure_settings_modules_list")!!.toMutableSet()

            // Checking a box only adds the module's ID to the set; it does not start the module.
            if (isChecked) {
                if (!rawEnabledModules.contains(allModulesID[which])) {
                    rawEnabledModules.add(allModulesID[which])
                }
            } else {
                // Unchecking a box removes the ID only if it is present, and then asks
                // ModuleManager to stop and disable that module.
                if (rawEnabledModules.contains(allModulesID[which])) {
                    rawEnabledModules.remove(allModulesID[which])
                    val manager = ModuleManager(context)
                    manager.stopAndDisableModule(allModulesID[which])
                }
            }
            settings.putStringSet("use_secure_settings_modules_list", rawEnabledModules)
        }

        alertDialog.show().getButton(AlertDialog.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
    }

    /**
     * Returns one boolean for each supported module, in the same order as that list; each is true
     * where the module's ID is in the stored set. Example: supported [a, b] with stored {b} gives
     * [false, true].
     */
    private fun listEnabledModules(context: Context): ArrayList<Boolean> {
        val moduleManager = ModuleManager(context)
        val modules = ArrayList<Boolean>()
        val modulesList = moduleManager.getInstalledModulesWithSupportForSecureSettings()
        val settings = SettingsManager(context)
        val rawEnabledModules =
            settings.getStringSet("use_secure_settings_modules_list")!!

        for (i in modulesList) {
            try {
                modules.add(rawEnabledModules.contains(i))
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return modules
    }


    /**
     * Returns the module IDs in the order that ModuleManager returns them. showPerModuleDialog
     * uses this list to map a checklist index to a module ID.
     */
    private fun listAllModulesID(context: Context): ArrayList<String> {
        val moduleManager = ModuleManager(context)
        val modules = ArrayList<String>()
        val modulesList = moduleManager.getInstalledModulesWithSupportForSecureSettings()

        for (i in modulesList) {
            try {
                modules.add(i)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return modules
    }

    /**
     * Returns display names from getModuleName, in the same order as the ID list. These names are
     * the labels shown in the per-module checklist.
     */
    private fun listAllModules(context: Context): ArrayList<String> {
        val moduleManager = ModuleManager(context)
        val modules = ArrayList<String>()
        val modulesList = moduleManager.getInstalledModulesWithSupportForSecureSettings()

        for (i in modulesList) {
            try {
                modules.add(moduleManager.getModuleName(i))
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return modules
    }

    /**
     * Tapping the row clears the logs through LogClass and shows a short toast.
     */
    private fun clearLogsListener(context: Context) {
        val logs = findPreference<Preference>("clear_logs")!!
        logs.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                val log = LogClass(context)
                log.clearLogs()
                Toast.makeText(
                    context,
                    context.getString(R.string.logs_cleared),
                    Toast.LENGTH_SHORT
                ).show()
                true
            }
    }

    /**
     * Tapping the row clears the settings kept by IntroductionManager and shows a short toast.
     */
    private fun resetIntroduction(context: Context) {
        val pref = findPreference<Preference>("reset_introduction")!!
        pref.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                val introductionManager = IntroductionManager(context)
                introductionManager.clearSettings()
                Toast.makeText(
                    context,
                    context.getString(R.string.introduction_reset),
                    Toast.LENGTH_SHORT
                ).show()
                true
            }
    }

    /**
     * Global and secure settings are restored before the confirmation dialog appears, so the
     * restore takes effect even if the user then cancels. A toast appears only when both restores
     * succeed; nothing is shown on failure.
     */
    private fun setDisableAllModulesListener(context: Context) {
        val disable_all_modules = findPreference<Preference>("disable_all_modules")!!
        disable_all_modules.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                if (GlobalPermissions.restoreToDefault(context) && SecurePermissions.restoreToDefault(
                        context
                    )
                ) {
                    Toast.makeText(
                        context,
                        context.resources.getString(R.string.restore_success),
                        Toast.LENGTH_LONG
                    ).show()
                }
                disableAllModules(context)
                true
            }
    }

    /**
     * The restore runs before the confirmation in the same way as the disable-all row, and
     * resetAllModules then asks for confirmation.
     */
    private fun resetAllModulesListener(context: Context) {
        val reset_all_modules = findPreference<Preference>("reset_all_modules")!!
        reset_all_modules.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                if (GlobalPermissions.restoreToDefault(context) && SecurePermissions.restoreToDefault(
                        context
                    )
                ) {
                    Toast.makeText(
                        context,
                        context.resources.getString(R.string.restore_success),
                        Toast.LENGTH_LONG
                    ).show()
                }
                resetAllModules(context)
                true
            }
    }

    /**
     * Calls CacheManager.clearCache and then deletes the app's cache directory together with
     * everything inside it. The toast is shown whatever deleteRecursively returns.
     */
    private fun clearCacheListener(context: Context) {
        val clear_cache = findPreference<Preference>("clear_cache")!!
        clear_cache.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                val cacheManager = CacheManager(context)
                cacheManager.clearCache()
                val cache = context.cacheDir
                cache.deleteRecursively()
                Toast.makeText(
                    context,
                    context.getString(R.string.cache_cleared),
                    Toast.LENGTH_SHORT
                ).show()
                true
            }
    }

    /**
     * On confirmation, ModuleManager, built with the host MainActivity, resets all modules, and a
     * toast appears only when that call returns true. Both buttons close the dialog, because
     * AlertDialog buttons dismiss it by default.
     */
    private fun resetAllModules(context: Context) {
        val dialog = AlertDialog.Builder(context).create()
        dialog.setTitle(context.getString(R.string.reset_all_modules))
        dialog.setMessage(context.getString(R.string.reset_all_modules_confirmation))
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            context.getString(R.string.reset)
        ) { _, _ ->
            if (ModuleManager(context, activity as MainActivity).resetAllModules()) {
                Toast.makeText(
                    context,
                    context.getString(R.string.all_modules_are_being_reset),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            context.getString(R.string.cancel)
        ) { di, _ ->
            di.dismiss()
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }
        dialog.show()
    }

    /**
     * Same confirmation flow as resetAllModules, but the positive button calls
     * ModuleManager.disableAllModules.
     */
    private fun disableAllModules(context: Context) {
        val dialog = AlertDialog.Builder(context).create()
        dialog.setTitle(context.getString(R.string.disable_all_modules))
        dialog.setMessage(context.getString(R.string.disable_all_modules_confirmation))
        dialog.setButton(
            AlertDialog.BUTTON_POSITIVE,
            context.getString(R.string.disable)
        ) { _, _ ->
            if (ModuleManager(context, activity as MainActivity).disableAllModules()) {
                Toast.makeText(
                    context,
                    context.getString(R.string.all_modules_are_being_disabled),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        dialog.setButton(
            AlertDialog.BUTTON_NEGATIVE,
            context.getString(R.string.cancel)
        ) { di, _ ->
            di.dismiss()
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(context, R.color.grayish))
        }
        dialog.show()
    }

    /**
     * A tap sets shouldUninstall, asks the user to remove the app's administrator rights, and
     * opens the system device admin screen through an explicit component. The uninstall request
     * itself waits until this fragment resumes.
     */
    private fun setUninstallListener(context: Context) {
        val uninstall = findPreference<Preference>("uninstall")!!
        uninstall.onPreferenceClickListener =
            Preference.OnPreferenceClickListener {
                shouldUninstall = true
                Toast.makeText(
                    context,
                    R.string.disable_administrators,
                    Toast.LENGTH_LONG
                ).show()
                val i = Intent().setComponent(
                    ComponentName(
                        "com.android.settings",
                        "com.android.settings.DeviceAdminSettings"
                    )
                )
                startActivity(i)
                true
            }
    }

    /**
     * Created in onCreatePreferences and used to post and cancel checkSecureSettingsTask on the
     * main thread.
     */
    private lateinit var mainHandler: Handler

    // Re-checks the secure settings permission every two seconds while the screen is shown
    private val checkSecureSettingsTask: Runnable = object : Runnable {
        override fun run() {
            setSwitchListener(requireContext())
            // Reposting itself after 2000 ms keeps the loop running; it stops only when onPause
            // removes the callback. requireContext throws if the fragment is detached, so the loop
            // has to end at onPause.
            mainHandler.postDelayed(this, 2000)
        }

    }

    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so dark-mode changes are handled only while
        // the screen is in the foreground.
        preferenceManager.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)

        // post runs the first check at once, and the task then repeats every two seconds.
        mainHandler.post(checkSecureSettingsTask)

        if (shouldUninstall) {
            shouldUninstall = false
            // ACTION_DELETE with a package URI for the app's own package name asks the system to
            // uninstall this app.
            val packageURI = Uri.parse("package:host.stjin.cometin")
            val uninstallIntent = Intent(Intent.ACTION_DELETE, packageURI)
            startActivity(uninstallIntent)
        }

    }

    /**
     * Unregisters the listener and removes the pending task before the base class pauses. This
     * mirrors onResume, so no check runs while the screen is paused.
     */
    override fun onPause() {
        preferenceManager.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
        mainHandler.removeCallbacks(checkSecureSettingsTask)
        super.onPause()
    }
}
