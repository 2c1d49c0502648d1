/*
 * Manages the app's optional feature modules: their on/off flags in a SharedPreferences file,
 * their metadata in parallel resource arrays indexed by position in modules_id, and their download
 * and removal through Play Core split installs. Enabling goes through the companion
 * setModuleStatus, which allows at most five active modules unless BillingHelper permits more, and
 * then delegates to the instance setModuleStatus, which writes the flag and refreshes components.
 * Installs are recorded in the shared moduleInstallQueue. installModule registers the listener and
 * starts one request, and the listener's INSTALLED branch starts the next queued id. Removal hides
 * the module through Play Core's deferred-uninstall preference list, schedules the uninstall, and
 * wipes the module's preferences and notification channel group.
 */
package host.stjin.cometin.modules

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar
import com.google.android.play.core.splitinstall.SplitInstallManager
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory
import com.google.android.play.core.splitinstall.SplitInstallRequest
import com.google.android.play.core.splitinstall.SplitInstallStateUpdatedListener
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.notifications.NotificationHelper
import host.stjin.cometin.store.BillingHelper
import host.stjin.cometin.utils.ComponentManager
import host.stjin.cometin.utils.log.Log
import java.io.File
import java.util.Collections
import java.util.Timer
import java.util.TimerTask

/**
 * The activity is optional. When it is null, snackbars, dialogs and the UI-thread status change in
 * stopAndDisableModule are skipped, while logging, notifications and preference writes still
 * happen.
 */
class ModuleManager(private val context: Context, private val activity: MainActivity? = null) {

    /**
     * One Play Core manager per instance. The listener is registered and unregistered on this same
     * manager, so a listener registered by one instance is never removed by another.
     */
    private var splitInstallManager: SplitInstallManager = SplitInstallManagerFactory.create(context)
    private var notificationHelper: NotificationHelper = NotificationHelper(context)

    /**
     * Writes the flag without any limit check; the companion overload enforces the five-module
     * limit before calling this. The toast and log only fire on a real change, but the component
     * refresh at the end runs on every call.
     */
    fun setModuleStatus(context: Context, module_id: String, status: Boolean, shouldShowToast: Boolean = true) {
        // Only update when the status actually changes
        if (getModuleStatus(context, module_id) != status) {
            // Flags live in the R.string.PREF_modules file, keyed by module id. countActiveModules
            // and removePrefsForModule read and clear the same file.
            val editor = context.getSharedPreferences(context.getString(R.string.PREF_modules), Context.MODE_PRIVATE)
                .edit()
            editor.putBoolean(module_id, status).apply()
            if (status) {
                Log.out(context, "setModuleStatus()", "host.stjin.cometin", context.getString(R.string.module_enabled_toast, getModuleName(module_id)), false)
                if (shouldShowToast) {
                    Toast.makeText(context, context.getString(R.string.module_enabled_toast, getModuleName(module_id)), Toast.LENGTH_LONG).show()
                }
            } else {
                Log.out(context, "setModuleStatus()", "host.stjin.cometin", context.getString(R.string.module_disabled_toast, getModuleName(module_id)), false)
                if (shouldShowToast) {
                    Toast.makeText(context, context.getString(R.string.module_disabled_toast, getModuleName(module_id)), Toast.LENGTH_LONG).show()
                }
            }
        }
        // Runs even when the status was unchanged. This keeps component state in step with the
        // preferences after any call.
        ComponentManager(context).setComponentState()
    }

    /**
     * Name and id arrays are parallel. The id must appear in modules_id, because an unknown id
     * gives indexOf -1 and the array access throws.
     */
    fun getModuleName(module_id: String): String {
        val moduleIDS = context.resources.getStringArray(R.array.modules_id)
        val moduleNames = context.resources.getStringArray(R.array.modules_name)
        return moduleNames[moduleIDS.indexOf(module_id)]
    }

    /**
     * The int array holds 1 for supported. Any other value counts as unsupported.
     */
    fun hasStartupManagerSupport(module_id: String): Boolean {
        val isSupported = context.resources.getIntArray(R.array.modules_startupmanager_support)
        val moduleIDS = context.resources.getStringArray(R.array.modules_id)
        return isSupported[moduleIDS.indexOf(module_id)] == 1
    }

    private fun hasSecureSettingsSupport(module_id: String): Boolean {
        val isSupported = context.resources.getIntArray(R.array.modules_secure_support)
        val moduleIDS = context.resources.getStringArray(R.array.modules_id)
        return isSupported[moduleIDS.indexOf(module_id)] == 1
    }

    /**
     * The queue lives in the companion, so it is shared by every ModuleManager instance, while
     * each instance has its own listener.
     */
    companion object {
        val moduleInstallQueue = ArrayList<String>()
        /**
         * Returns false only when enabling is refused by the purchase check. Disabling, or
         * enabling an already enabled module, always returns true. Example: with 5 modules active,
         * countActiveModules() is 5, 5 > 4, so a sixth is enabled only if canUseMoreThan5Modules()
         * is true.
         */
        fun setModuleStatus(context: Context, module_id: String, status: Boolean, shouldShowToast: Boolean = true): Boolean {
            val moduleManager = ModuleManager(context)

            // If not already enabled
            if (status) {
                if (!getModuleStatus(context, module_id)) {
                    // Only accept 5 active modules without a purchase
                    if (moduleManager.countActiveModules() > 4) {
                        return if (BillingHelper(context).canUseMoreThan5Modules()) {
                            moduleManager.setModuleStatus(context, module_id, status, shouldShowToast)
                            true
                        } else {
                            NotificationHelper(context).moduleManagerNoMoreThan5ModulesNotification()
                            // Writes false, which leaves the flag off. The instance call still
                            // refreshes components even though nothing changed.
                            moduleManager.setModuleStatus(context, module_id, false, shouldShowToast)
                            false
                        }
                    } else {
                        moduleManager.setModuleStatus(context, module_id, status, shouldShowToast)
                        return true
                    }
                } else {
                    // Already enabled: returns without writing or refreshing components.
                    return true
                }
            } else {
                moduleManager.setModuleStatus(context, module_id, status, shouldShowToast)
                return true
            }
        }

        /**
         * Missing keys read as false, so a module that was never toggled counts as disabled.
         */
        fun getModuleStatus(context: Context, module_id: String): Boolean {
            val prefs = context.getSharedPreferences(context.getString(R.string.PREF_modules), Context.MODE_PRIVATE)
            return prefs.getBoolean(module_id, false)
        }

        /**
         * Reverse lookup from display name to id. The name must appear in modules_name, or indexOf
         * gives -1 and the access throws.
         */
        fun getModuleID(context: Context, module_name: String): String {
            val moduleIDS = context.resources.getStringArray(R.array.modules_id)
            val moduleNames = context.resources.getStringArray(R.array.modules_name)
            return moduleIDS[moduleNames.indexOf(module_name)]
        }

        fun getModuleName(context: Context, module_id: String): String {
            val moduleNames = context.resources.getStringArray(R.array.modules_name)
            val moduleIDS = context.resources.getStringArray(R.array.modules_id)
            return moduleNames[moduleIDS.indexOf(module_id)]
        }

        fun getModuleInfo(context: Context, module_id: String): String {
            val moduleDesc = context.resources.getStringArray(R.array.modules_desc)
            val moduleIDS = context.resources.getStringArray(R.array.modules_id)
            return moduleDesc[moduleIDS.indexOf(module_id)]
        }

        fun getMinimumSDK(context: Context, module_id: String): Int {
            val minSDKList = context.resources.getIntArray(R.array.modules_min_sdk)
            val moduleIDS = context.resources.getStringArray(R.array.modules_id)
            return minSDKList[moduleIDS.indexOf(module_id)]
        }

        /**
         * Returns the raw int from modules_visible. getAvailableModules treats 1 as visible.
         */
        fun getIsModuleVisible(context: Context, module_id: String): Int {
            val visibilityList = context.resources.getIntArray(R.array.modules_visible)
            val moduleIDS = context.resources.getStringArray(R.array.modules_id)
            return visibilityList[moduleIDS.indexOf(module_id)]
        }

        /**
         * Counts entries flagged 1 in modules_visible. This is independent of which modules are
         * installed or enabled.
         */
        fun getAvailableModules(context: Context): Int {
            val visibilityList = context.resources.getIntArray(R.array.modules_visible)
            var count = 0
            // Loop through all modules
            for (visibility in visibilityList) {
                if (visibility == 1) count++
            }
            return count
        }

        fun getRemovalNotes(context: Context, module_id: String): String {
            val moduleRemovalNotes = context.resources.getStringArray(R.array.modules_removal_notes)
            val moduleIDS = context.resources.getStringArray(R.array.modules_id)
            return moduleRemovalNotes[moduleIDS.indexOf(module_id)]
        }
    }

    /**
     * Handles each session update per module name it reports. Terminal states (CANCELED, FAILED,
     * INSTALLED, UNKNOWN) unregister this listener. Progress states leave it registered.
     */
    private val listener =
        SplitInstallStateUpdatedListener { state ->
            for (module in state.moduleNames()) {
                when (state.status()) {
                    SplitInstallSessionStatus.CANCELED -> {
                        Log.out(context, "ModuleManager;object: SplitInstallStateUpdatedListener", "host.stjin.cometin", "SplitInstallSessionStatus.CANCELED:\n$state", true)
                        // removeAll with a one-element set drops every copy of the id. This
                        // matters because installModule adds the id again when the INSTALLED
                        // branch calls it for the queue head, so the queue can hold duplicates.
                        moduleInstallQueue.removeAll(setOf(module))
                        activity?.showSnackbar(context.getString(R.string.module_status_canceled, getModuleName(module)), Snackbar.LENGTH_SHORT)
                        stopListening()
                    }

                    SplitInstallSessionStatus.FAILED -> {
                        Log.out(context, "ModuleManager;object: SplitInstallStateUpdatedListener", "host.stjin.cometin", "SplitInstallSessionStatus.FAILED:\n$state", true)
                        moduleInstallQueue.removeAll(setOf(module))
                        activity?.showSnackbarWithError(
                            context,
                            context.getString(R.string.module_status_failed, getModuleName(module)),
                            Snackbar.LENGTH_LONG,
                            "Error: ${state.errorCode()} for module ${state.moduleNames()}"
                        )
                        stopListening()
                    }

                    SplitInstallSessionStatus.INSTALLED -> {
                        Log.out(context, "ModuleManager;object: SplitInstallStateUpdatedListener", "host.stjin.cometin", "SplitInstallSessionStatus.INSTALLED:\n$state", true)
                        // Remove from queue and continue
                        moduleInstallQueue.removeAll(setOf(module))
                        // Passes bytesDownloaded as both values, which drives the progress
                        // notification to its full mark for this module.
                        notificationHelper.moduleManagerProgressNotificationSetProgress(state.bytesDownloaded().toInt(), state.bytesDownloaded().toInt(), getModuleName(module), false)
                        activity?.showSnackbar(context.getString(R.string.module_status_installed, getModuleName(module)), Snackbar.LENGTH_SHORT)
                        activity?.showFirstInstalledModuleDialog()
                        // The listener is removed before the next install starts. installModule
                        // registers it again, so the next session is still observed.
                        stopListening()
                        activity?.setComponents()
                        Log.out(context, "ModuleManager;object: SplitInstallStateUpdatedListener", "host.stjin.cometin", "Queue now has ${moduleInstallQueue.size} items left.:\n${moduleInstallQueue}", false)
                        // Continues with the head of the queue. That id is still in the queue and
                        // installModule appends it again, which the removeAll in the next terminal
                        // branch clears.
                        if (moduleInstallQueue.size > 0) {
                            installModule(moduleInstallQueue[0])
                        }
                    }

                    SplitInstallSessionStatus.INSTALLING -> {
                        Log.out(context, "ModuleManager;object: SplitInstallStateUpdatedListener", "host.stjin.cometin", "SplitInstallSessionStatus.INSTALLING:\n$state", false)
                        // Same value passed twice, with true as the last argument where the
                        // INSTALLED branch passes false.
                        notificationHelper.moduleManagerProgressNotificationSetProgress(state.bytesDownloaded().toInt(), state.bytesDownloaded().toInt(), getModuleName(module), true)
                    }

                    SplitInstallSessionStatus.DOWNLOADING -> {
                        Log.out(context, "ModuleManager;object: SplitInstallStateUpdatedListener", "host.stjin.cometin", "SplitInstallSessionStatus.DOWNLOADING:\n$state", true)
                        // Nothing to do here
                    }

                    SplitInstallSessionStatus.PENDING -> {
                        Log.out(context, "ModuleManager;object: SplitInstallStateUpdatedListener", "host.stjin.cometin", "SplitInstallSessionStatus.PENDING:\n$state", false)
                        // Stays on screen indefinitely until another snackbar replaces it, such as
                        // those from the terminal branches.
                        activity?.showSnackbar(context.getString(R.string.module_status_pending, getModuleName(module)), Snackbar.LENGTH_INDEFINITE)
                        notificationHelper.moduleManagerProgressNotification(getModuleName(module))
                    }

                    SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION -> {
                        Log.out(context, "ModuleManager;object: SplitInstallStateUpdatedListener", "host.stjin.cometin", "SplitInstallSessionStatus.REQUIRES_USER_CONFIRMATION:\n$state", true)

                        activity?.showSnackbar(context.getString(R.string.module_status_confirmation_required, getModuleName(module)), Snackbar.LENGTH_SHORT)
                        /*
                          This may occur when attempting to download a sufficiently large module.

                          In order for this to succeed, the application must be in the foreground
                          when requesting the session.
                         */
                        context.startIntentSender(state.resolutionIntent()?.intentSender, null, 0, 0, 0)
                    }

                    SplitInstallSessionStatus.UNKNOWN -> {
                        Log.out(context, "ModuleManager;object: SplitInstallStateUpdatedListener", "host.stjin.cometin", "SplitInstallSessionStatus.UNKNOWN:\n$state", true)
                        activity?.showSnackbar(context.getString(R.string.module_status_unknown, getModuleName(module)), Snackbar.LENGTH_SHORT)
                        stopListening()
                    }
                }
            }
        }

    /**
     * Only unregisters this instance's listener from this instance's manager.
     */
    private fun stopListening() {
        splitInstallManager.unregisterListener(listener)
    }

    /**
     * Takes Play Core's installed set and removes every id in the deferred-uninstall preference
     * list. A module that removeModule has marked therefore disappears from this result before
     * Play Core actually uninstalls it.
     */
    fun getInstalledModules(): MutableSet<String> {
        val modules = splitInstallManager.installedModules
        val uninstalledModules = getOverriddenUninstalledModules()
        // Module provider of this build
        if ("production" == "prepacked") modules.remove("base")
        // Hide modules that are marked as uninstalled
        for (module in uninstalledModules) {
            if (modules.contains(module)) {
                modules.remove(module)
            }
        }
        return modules
    }

    /**
     * Filters the visible installed modules by the modules_secure_support flag. Each id must exist
     * in modules_id for the lookup to succeed.
     */
    fun getInstalledModulesWithSupportForSecureSettings(): Set<String> {
        val supportedModules = hashSetOf<String>()
        val installedModules = getInstalledModules()
        if ("production" == "prepacked") installedModules.remove("base")
        for (module_id in installedModules) {
            if (hasSecureSettingsSupport(module_id)) supportedModules.add(module_id)
        }
        return supportedModules
    }

    /**
     * Uses getInstalledModules, so a module pending deferred uninstall already reports false here.
     */
    fun isModuleInstalled(module: String): Boolean {
        if (getInstalledModules().contains(module)) return true
        // Module was removed some how in the background. Manually cleanup
        Thread(Runnable {
            removeModuleDirt(module)
            Companion.setModuleStatus(context, module, false)
        })
        return false
    }

    /**
     * Each module id gets its own Timer thread, scheduled with zero delay, and the Timer cancels
     * itself after its task. The method returns true at once, before any module has actually been
     * stopped.
     */
    fun disableAllModules(): Boolean {
        // Loop through all dynamic modules
        for (entry in context.resources.getStringArray(R.array.modules_id)) {
            val timer = Timer("disableAllModules();$entry", false)
            timer.schedule(
                object : TimerTask() {
                    override fun run() {
                        stopAndDisableModule(entry)
                        timer.cancel()
                    }
                },
                0
            )
        }
        return true
    }

    /**
    Stop and disable all modules that support secure settings
     */
    fun disableAllModulesWithSecureSettings(): Boolean {
        // Loop through all dynamic modules
        for (entry in context.resources.getStringArray(R.array.modules_id)) {
            if (hasSecureSettingsSupport(entry)) {
                // Same pattern as disableAllModules, but only for modules flagged in
                // modules_secure_support.
                Timer("disableAllModulesWithSecureSettings();$entry", false).schedule(
                    object : TimerTask() {
                        override fun run() {
                            stopAndDisableModule(entry)
                        }
                    },
                    0
                )
            }
        }
        return true
    }

    /**
     * The boot receiver is stopped on the calling thread, which may be a Timer thread. The flag
     * change is posted to the UI thread because the status change can show a toast.
     */
    fun stopAndDisableModule(module_id: String) {
        // Only if module is installed as well
        if (isModuleInstalled(module_id)) BootHelper(context).stopBootReceiver(module_id)
        // Ensure UI updates only happen on the UI thread
        activity?.runOnUiThread(Runnable {
            // Unqualified inside the class, this resolves to the instance method. Disabling
            // therefore skips the companion's purchase check.
            setModuleStatus(context, module_id, false)
        })
    }

    /**
     * Preference removal runs on a Timer thread per module, while boot receivers are stopped on
     * the caller's thread. The two steps are not ordered against each other. Running the removal
     * off-thread keeps the one-second sleep in removePrefsForModule off the caller.
     */
    fun resetAllModules(): Boolean {
        val bootrecv = BootHelper(context)
        // Loop through all dynamic modules
        for (entry in context.resources.getStringArray(R.array.modules_id)) {
            val timer = Timer("resetAllModules();$entry", false)
            timer.schedule(
                object : TimerTask() {
                    override fun run() {
                        removePrefsForModule(entry)
                        timer.cancel()
                    }
                },
                0
            )

            if (isModuleInstalled(entry)) bootrecv.stopBootReceiver(entry)
        }

        return true
    }

    /**
     * Counts only entries whose value is Boolean true. False flags and any non-boolean entries in
     * the file are ignored.
     */
    fun countActiveModules(): Int {
        var result = 0
        val prefs = context.getSharedPreferences(context.getString(R.string.PREF_modules), Context.MODE_PRIVATE)
        val mapp = prefs.all
        for ((_, value) in mapp) {
            if (value == true) {
                result++
            }
        }

        return result
    }

    /**
     * Order matters: the module is stopped and disabled first, then hidden through the override
     * list so the UI drops it at once, then the Play Core uninstall is scheduled, and finally its
     * preferences and channel group are cleaned.
     */
    fun removeModule(module_id: String) {
        // Do not proceed on prepacked builds
        if ("production" == "prepacked") {
            activity?.showSnackbar(context.getString(R.string.not_available_prepacked), Snackbar.LENGTH_SHORT)
        } else {
            stopAndDisableModule(module_id)
            // Mark the module as uninstalled so it is hidden right away
            addOverriddenUninstalledModules(module_id)
            removeActualModule(module_id)
            removeModuleDirt(module_id)
        }
    }

    /**
     * Turns off boot, clears the module's preferences, writes its flag to false through the
     * companion, and removes its notification channel group.
     */
    private fun removeModuleDirt(module_id: String) {
        val bootrecv = BootHelper(context)
        bootrecv.setShouldBoot(module_id, false)
        removePrefsForModule(module_id)
        Companion.setModuleStatus(context, module_id, false)

        // Notification channel groups exist from Android O onward. The group id used here is the
        // module id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.deleteNotificationChannelGroup(module_id)
        }
    }

    /**
     * deferredUninstall only schedules removal. The complete listener runs after both success and
     * failure, and shows its snackbar only on success.
     */
    private fun removeActualModule(module_id: String) {
        // Remove the actual module through Play Core
        splitInstallManager
            // Remove Disabled Modules
            .deferredUninstall(Collections.singletonList(module_id))
            .addOnSuccessListener {
                // Success only means the uninstall was scheduled, not that the module is gone yet.
                activity?.showSnackbar(context.getString(R.string.module_status_pending_removal, getModuleName(context, module_id)), Snackbar.LENGTH_SHORT)
            }
            .addOnFailureListener { exception ->
                activity?.showSnackbarWithError(
                    context,
                    context.getString(R.string.module_status_pending_removal_failed, getModuleName(context, module_id)),
                    Snackbar.LENGTH_LONG,
                    exception.toString()
                )
            }
            .addOnCompleteListener {
                if (it.isSuccessful) activity?.showSnackbar(context.getString(R.string.module_status_removal_success, getModuleName(context, module_id)), Snackbar.LENGTH_LONG)
            }
    }

    /**
     * Unlike the index lookups, this returns false for an unknown id instead of throwing, so it
     * can guard those calls.
     */
    fun doesModuleExist(module_id: String): Boolean {
        val moduleIDS = context.resources.getStringArray(R.array.modules_id)
        return moduleIDS.contains(module_id)
    }

    /**
     * The listener is registered before the already-installed check. When that check returns
     * early, the id is not queued and no request starts.
     */
    fun installModule(module_id: String) {
        // Do not proceed on prepacked builds
        if ("production" == "prepacked") {
            activity?.showSnackbar(context.getString(R.string.not_available_prepacked), Snackbar.LENGTH_SHORT)
        } else {

            // Takes the module off the hidden list first, so a module removed earlier shows again
            // once reinstalled.
            removeOverriddenUninstalledModules(module_id)

            splitInstallManager.registerListener(listener)

            // Only install if not already installed
            if (splitInstallManager.installedModules.contains(module_id)) {
                activity?.showSnackbar(context.getString(R.string.module_status_installation_already_installed, getModuleName(context, module_id)), Snackbar.LENGTH_LONG)
                return
            }

            val request =
                SplitInstallRequest
                    .newBuilder()
                    .addModule(module_id)
                    .build()

            activity?.showSnackbar(context.getString(R.string.module_status_installing, getModuleName(context, module_id)), Snackbar.LENGTH_INDEFINITE)
            notificationHelper.moduleManagerProgressNotification(getModuleName(context, module_id))

            // Queued just before the request starts. The listener removes the id again on any
            // terminal state except UNKNOWN.
            moduleInstallQueue.add(module_id)

            splitInstallManager.startInstall(request)
        }
    }

    /**
     * Clears the module's flag, then empties and deletes its own preference file. The method
     * blocks for about a second, so callers run it off the UI thread.
     */
    fun removePrefsForModule(module: String) {
        // Module prefs
        val prefs = context.getSharedPreferences(context.getString(R.string.PREF_modules), Context.MODE_PRIVATE)
        prefs.edit().remove(module).apply()

        // All SharedPrefs
        val dir = File(context.filesDir.parent + "/shared_prefs/")
        // Lists the file names in the app's shared_prefs directory, next to filesDir.
        val children: Array<String> = dir.list()
        for (i in children.indices) {
            // Get module prefs
            if (children[i].toString().contains("$module.xml")) {
                // Clearing goes through the SharedPreferences API, so the cached in-memory copy is
                // emptied as well as the file.
                context.getSharedPreferences(children[i].replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().apply()
            }
        }

        // Wait a second before removing the files
        try {
            // Gives the asynchronous apply() writes time before the file is removed. An interrupt
            // simply ends the wait early.
            Thread.sleep(1000)
        } catch (e: InterruptedException) {
        }

        // Remove files
        for (i in children.indices) {
            // Get module prefs
            if (children[i].toString() == "$module.xml") {
                // Only an exact name match is deleted, so files that merely contain the module id
                // keep their (now empty) contents.
                File(dir, children[i]).delete()
            }
        }
    }

    /**
     * Modules listed in this Play Core SharedPreferences entry are treated as uninstalled.
     * Adding or removing a module here hides or shows it without actually uninstalling it.
     */

    private fun getOverriddenUninstalledModules(): Set<String> {
        // Reads Play Core's own deferred-uninstall list. A missing key yields an empty set.
        val preferences = context.getSharedPreferences("playcore_split_install_internal", Context.MODE_PRIVATE)
        val moduleSet = preferences.getStringSet("deferred_uninstall_module_list", HashSet())
        return moduleSet!!
    }

    /**
     * Adds the id at most once, then rewrites the key.
     */
    private fun addOverriddenUninstalledModules(module_id: String) {
        val preferences = context.getSharedPreferences("playcore_split_install_internal", Context.MODE_PRIVATE)
        val moduleSet = preferences.getStringSet("deferred_uninstall_module_list", HashSet())
        if (!moduleSet!!.contains(module_id)) moduleSet.add(module_id)

        // Delete prefs
        preferences.edit().remove("deferred_uninstall_module_list").apply()

        preferences.edit().putStringSet("deferred_uninstall_module_list", moduleSet).apply()
    }

    /**
     * Mirror of addOverriddenUninstalledModules. The id is dropped from the list, and the key is
     * removed and rewritten in the same two steps.
     */
    private fun removeOverriddenUninstalledModules(module_id: String) {
        val preferences = context.getSharedPreferences("playcore_split_install_internal", Context.MODE_PRIVATE)
        val moduleSet = preferences.getStringSet("deferred_uninstall_module_list", HashSet())
        if (moduleSet!!.contains(module_id)) moduleSet.remove(module_id)

        // Delete prefs
        preferences.edit().remove("deferred_uninstall_module_list").apply()
        preferences.edit().putStringSet("deferred_uninstall_module_list", moduleSet).apply()
    }
}
