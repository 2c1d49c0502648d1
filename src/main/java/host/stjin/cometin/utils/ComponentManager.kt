/*
 * Enables or disables Android components of the package "host.stjin.cometin" to match whether each
 * feature module is installed and, for some components, whether that module is switched on.
 * setComponentState is the entry point. It logs the installed modules, then calls one private
 * method per module in a fixed order. Each method reads its module name from string resources,
 * asks ModuleManager for the install state and sometimes getModuleStatus, and passes the resulting
 * Boolean to setCLS. setCLS applies that Boolean through PackageManager and logs failures instead
 * of throwing; the only state kept is the context and one ModuleManager built at construction.
 */
package host.stjin.cometin.utils

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import host.stjin.cometin.R
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log

/**
 * The context is used for string resources, shared preferences, logging and its packageManager.
 * Component names are always built against the fixed package string in setCLS, not against
 * context.packageName.
 */
class ComponentManager(private val context: Context) {

    /**
     * Built once per ComponentManager and reused by every module method for isModuleInstalled, and
     * by reportInstallState for getInstalledModules. getModuleStatus is instead called statically
     * on ModuleManager with the context.
     */
    private val moduleManager = ModuleManager(context, null)

    /**
     * Each setCLS call writes an explicit enabled or disabled state, so running this again after a
     * module is installed, removed or toggled brings the components back in line. A failure inside
     * setCLS is caught there, so later modules are still processed. Anything thrown outside
     * setCLS, for example while reading a string or a module status, is not caught here and stops
     * the remaining calls.
     */
    fun setComponentState() {
        // Runs before any component change, so the log shows the installed set this pass works
        // from.
        reportInstallState()
        ambientDisplay()
        ambientSound()
        appLock()
        betterRotation()
        caffeine()
        darkerBrightness()
        flipToShhh()
        headsUp()
        immersive()
        locationSpoofer()
        parallel()
        pocketMode()
        remapAssistant()
        shakeActions()
        statusBarTools()
        cometinSync()
    }

    /**
     * Three components follow install state alone, and ShakeDetectorService also needs the module
     * switched on. For example, installed but switched off leaves the receiver, tile and
     * accessibility service enabled and the detector disabled. Not installed disables all four,
     * and getModuleStatus is never asked.
     */
    private fun shakeActions() {


        // The same resource string is the key for every ModuleManager lookup in this method, so it
        // must match the name ModuleManager uses for this module.
        val moduleName = context.getString(R.string.module_cometin_shakeactions)
        //_BOOT
        setCLS(
            "host.stjin.cometin_shakeactions._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        //QS
        setCLS(
            "host.stjin.cometin_shakeactions.service.QuickSettingsTileService",
            moduleManager.isModuleInstalled(moduleName)
        )

        //GlobalAccessibilityService
        setCLS(
            "host.stjin.cometin_shakeactions.service.GlobalAccessibilityService",
            moduleManager.isModuleInstalled(moduleName)
        )

        //ShakeDetectorService
        val moduleStatus =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // The if/else guard means getModuleStatus is consulted only for an installed module; an
        // uninstalled one always yields false, whatever its stored status.
        setCLS(
            "host.stjin.cometin_shakeactions.service.ShakeDetectorService",
            moduleStatus
        )
    }

    /**
     * The receiver and tile follow install state, while FlipToShhhService is enabled only when the
     * module is installed and switched on.
     */
    private fun flipToShhh() {
        val moduleName = context.getString(R.string.module_cometin_fliptoshhh)
        //_BOOT
        setCLS(
            "host.stjin.cometin_fliptoshhh._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        //QS
        setCLS(
            "host.stjin.cometin_fliptoshhh.service.QuickSettingsTileService",
            moduleManager.isModuleInstalled(moduleName)
        )

        //FlipToShhhService
        val moduleStatus =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // When installed and switched on this is true; installed and off, or not installed, it is
        // false and the service is disabled.
        setCLS(
            "host.stjin.cometin_fliptoshhh.service.FlipToShhhService",
            moduleStatus
        )

    }


    /**
     * CalibrateAmbientSoundActivity stays reachable whenever the module is installed, while the
     * meter service also needs the module switched on.
     */
    private fun ambientSound() {

        val moduleName = context.getString(R.string.module_cometin_ambientsound)
        //_BOOT
        setCLS(
            "host.stjin.cometin_ambientsound._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        //QS
        setCLS(
            "host.stjin.cometin_ambientsound.service.QuickSettingsTileService",
            moduleManager.isModuleInstalled(moduleName)
        )

        //CalibrateAmbientSoundActivity
        setCLS(
            "host.stjin.cometin_ambientsound.ui.CalibrateAmbientSoundActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        //AmbientSoundMeterService
        val moduleStatus =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // Same installed-and-switched-on rule as the other gated services, applied to the meter
        // service only.
        setCLS(
            "host.stjin.cometin_ambientsound.service.AmbientSoundMeterService",
            moduleStatus
        )
    }

    /**
     * Both services are gated on the same condition, but the expression is evaluated separately
     * for each, so ModuleManager is queried once per service.
     */
    private fun immersive() {
        val moduleName = context.getString(R.string.module_cometin_immersive)
        //_BOOT
        setCLS(
            "host.stjin.cometin_immersive._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        //QS
        setCLS(
            "host.stjin.cometin_immersive.service.QuickSettingsTileService",
            moduleManager.isModuleInstalled(moduleName)
        )

        //AppCheckServices
        val moduleStatusAppCheck =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // Enabled only for an installed, switched-on module; otherwise disabled.
        setCLS(
            "host.stjin.cometin_immersive.service.AppCheckServices",
            moduleStatusAppCheck
        )

        //ImmersiveService
        val moduleStatusImmersive =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        setCLS(
            "host.stjin.cometin_immersive.service.ImmersiveService",
            moduleStatusImmersive
        )
    }

    /**
     * Writes the string form of getInstalledModules under the "reportInstallState()" tag. It
     * changes no component state.
     */
    private fun reportInstallState() {
        Log.out(
            context,
            "reportInstallState()",
            "host.stjin.cometin",
            moduleManager.getInstalledModules().toString(),
            false
        )
    }

    /**
     * The only component handled for this module is its boot receiver activity, enabled exactly
     * while the module is installed.
     */
    private fun parallel() {
        val moduleName = context.getString(R.string.module_cometin_parallel)
        //_BOOT
        setCLS(
            "host.stjin.cometin_parallel._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )
    }

    /**
     * All four components here follow install state alone, with no getModuleStatus check, so
     * switching the module off does not disable any of them through this class. moduleName is
     * declared var but never reassigned.
     */
    private fun pocketMode() {
        var moduleName = context.getString(R.string.module_cometin_pocketmode)
        //_BOOT
        setCLS(
            "host.stjin.cometin_pocketmode._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        //QS
        setCLS(
            "host.stjin.cometin_pocketmode.service.QuickSettingsTileService",
            moduleManager.isModuleInstalled(moduleName)
        )

        //PocketModeService
        setCLS(
            "host.stjin.cometin_pocketmode.service.PocketModeService",
            moduleManager.isModuleInstalled(moduleName)
        )

        //GlobalAccessibilityService
        setCLS(
            "host.stjin.cometin_pocketmode.service.GlobalAccessibilityService",
            moduleManager.isModuleInstalled(moduleName)
        )
    }

    /**
     * The assistant, session and accessibility services are tied to install state only; none
     * depends on the module being switched on.
     */
    private fun remapAssistant() {
        var moduleName = context.getString(R.string.module_cometin_remapassistant)
        //_BOOT
        setCLS(
            "host.stjin.cometin_remapassistant._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        //MyAssistantService
        setCLS(
            "host.stjin.cometin_remapassistant.assistant.MyAssistantService",
            moduleManager.isModuleInstalled(moduleName)
        )

        //MyAssistantSessionService
        setCLS(
            "host.stjin.cometin_remapassistant.assistant.MyAssistantSessionService",
            moduleManager.isModuleInstalled(moduleName)
        )

        //GlobalAccessibilityService
        setCLS(
            "host.stjin.cometin_remapassistant.service.GlobalAccessibilityService",
            moduleManager.isModuleInstalled(moduleName)
        )
    }

    /**
     * The password and disable activities and the tile stay enabled while the module is installed.
     * Only AppCheckServices also requires the module to be switched on.
     */
    private fun appLock() {
        var moduleName = context.getString(R.string.module_cometin_applock)
        //_BOOT
        setCLS(
            "host.stjin.cometin_applock._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        //ConfigurePasswordActivity
        setCLS(
            "host.stjin.cometin_applock.ui.ConfigurePasswordActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        //DisableAppLockActivity
        setCLS(
            "host.stjin.cometin_applock.ui.DisableAppLockActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        //QS
        setCLS(
            "host.stjin.cometin_applock.service.QuickSettingsTileService",
            moduleManager.isModuleInstalled(moduleName)
        )

        //AppCheckServices
        val moduleStatus =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // Installed and switched on gives true; any other combination gives false and disables
        // AppCheckServices.
        setCLS(
            "host.stjin.cometin_applock.service.AppCheckServices",
            moduleStatus
        )
    }

    /**
     * All three components, including NotificationListener, follow install state only.
     */
    private fun headsUp() {
        var moduleName = context.getString(R.string.module_cometin_headsup)
        //_BOOT
        setCLS(
            "host.stjin.cometin_headsup._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        //QS
        setCLS(
            "host.stjin.cometin_headsup.service.QuickSettingsTileService",
            moduleManager.isModuleInstalled(moduleName)
        )

        //NotificationListener
        setCLS(
            "host.stjin.cometin_headsup.service.NotificationListener",
            moduleManager.isModuleInstalled(moduleName)
        )
    }

    /**
     * MapsActivity, the boot receiver and the tile follow install state. AppCheckServices and
     * LocationSpooferService each require install plus switched-on status, computed separately for
     * each.
     */
    private fun locationSpoofer() {
        val moduleName = context.getString(R.string.module_cometin_locationspoofer)
        // _BOOT
        setCLS(
            "host.stjin.cometin_locationspoofer._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        // MapsActivity
        setCLS(
            "host.stjin.cometin_locationspoofer.ui.MapsActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        // AppCheckServices
        val moduleStatusAppCheck =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // Disabled whenever the module is missing or switched off.
        setCLS(
            "host.stjin.cometin_locationspoofer.service.AppCheckServices",
            moduleStatusAppCheck
        )

        // LocationSpooferService
        val moduleStatusSpoofer =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // Same rule as AppCheckServices above, evaluated again for this service.
        setCLS(
            "host.stjin.cometin_locationspoofer.service.LocationSpooferService",
            moduleStatusSpoofer
        )

        // QuickSettingsTileService
        setCLS(
            "host.stjin.cometin_locationspoofer.service.QuickSettingsTileService",
            moduleManager.isModuleInstalled(moduleName)
        )
    }

    /**
     * All four components here, including the overlay and accessibility services, are enabled or
     * disabled purely by install state.
     */
    private fun darkerBrightness() {
        val moduleName = context.getString(R.string.module_cometin_darkerbrightness)
        // _BOOT
        setCLS(
            "host.stjin.cometin_darkerbrightness._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        // QuickSettingsTileService
        setCLS(
            "host.stjin.cometin_darkerbrightness.service.QuickSettingsTileService",
            moduleManager.isModuleInstalled(moduleName)
        )

        // OverlayShowingService
        setCLS(
            "host.stjin.cometin_darkerbrightness.service.OverlayShowingService",
            moduleManager.isModuleInstalled(moduleName)
        )

        // GlobalAccessibilityService
        setCLS(
            "host.stjin.cometin_darkerbrightness.service.GlobalAccessibilityService",
            moduleManager.isModuleInstalled(moduleName)
        )
    }

    /**
     * PlayerService follows install state alone, while StatusBarSpeedMeterService also needs the
     * module switched on.
     */
    private fun statusBarTools() {
        val moduleName = context.getString(R.string.module_cometin_statusbartools)
        // _BOOT
        setCLS(
            "host.stjin.cometin_statusbartools._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        // QuickSettingsTileService
        setCLS(
            "host.stjin.cometin_statusbartools.service.QuickSettingsTileService",
            moduleManager.isModuleInstalled(moduleName)
        )

        // PlayerService
        setCLS(
            "host.stjin.cometin_statusbartools.service.PlayerService",
            moduleManager.isModuleInstalled(moduleName)
        )

        // StatusBarSpeedMeterService
        val moduleStatusStatusBarSpeedMeter =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // Enabled only for an installed, switched-on module.
        setCLS(
            "host.stjin.cometin_statusbartools.service.StatusBarSpeedMeterService",
            moduleStatusStatusBarSpeedMeter
        )
    }

    /**
     * The tile here is CaffeineTileService rather than a QuickSettingsTileService. All three
     * components follow install state only.
     */
    private fun caffeine() {
        val moduleName = context.getString(R.string.module_cometin_caffeine)
        // _BOOT
        setCLS(
            "host.stjin.cometin_caffeine._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        // CaffeineTileService
        setCLS(
            "host.stjin.cometin_caffeine.service.CaffeineTileService",
            moduleManager.isModuleInstalled(moduleName)
        )

        // TimerService
        setCLS(
            "host.stjin.cometin_caffeine.service.TimerService",
            moduleManager.isModuleInstalled(moduleName)
        )
    }

    /**
     * Both RotationControlService and AppCheckServices need the module installed and switched on,
     * each with its own evaluation of that condition.
     */
    private fun betterRotation() {
        val moduleName = context.getString(R.string.module_cometin_betterrotation)
        // _BOOT
        setCLS(
            "host.stjin.cometin_betterrotation._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        // QuickSettingsTileService
        setCLS(
            "host.stjin.cometin_betterrotation.service.QuickSettingsTileService",
            moduleManager.isModuleInstalled(moduleName)
        )

        // RotationControlService
        val moduleStatusRotationControl =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // False whenever the module is missing or switched off, which disables
        // RotationControlService.
        setCLS(
            "host.stjin.cometin_betterrotation.service.RotationControlService",
            moduleStatusRotationControl
        )

        // AppCheckServices
        val moduleStatusAppCheck =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // Uses the same installed-and-switched-on rule for AppCheckServices.
        setCLS(
            "host.stjin.cometin_betterrotation.service.AppCheckServices",
            moduleStatusAppCheck
        )
    }

    /**
     * The boot receiver, tile, designer activity and NotificationListener follow install state.
     * AmbientDisplayActivity, AlwaysOnReceiver and AlwaysOnForegroundService also need the module
     * switched on. An installed but switched-off module therefore keeps its NotificationListener
     * enabled while these three are disabled.
     */
    private fun ambientDisplay() {
        val moduleName = context.getString(R.string.module_cometin_ambientdisplay)
        // _BOOT
        setCLS(
            "host.stjin.cometin_ambientdisplay._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        // QuickSettingsTileService
        setCLS(
            "host.stjin.cometin_ambientdisplay.service.QuickSettingsTileService",
            moduleManager.isModuleInstalled(moduleName)
        )

        // AmbientDisplayDesignerActivity
        setCLS(
            "host.stjin.cometin_ambientdisplay.ui.designer.AmbientDisplayDesignerActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        // AmbientDisplayActivity
        val moduleStatusAmbientDisplay =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // Gates the activity itself, so while it is disabled the system will not launch it.
        setCLS(
            "host.stjin.cometin_ambientdisplay.ambientdisplay.AmbientDisplayActivity",
            moduleStatusAmbientDisplay
        )

        // NotificationListener
        setCLS(
            "host.stjin.cometin_ambientdisplay.service.NotificationListener",
            moduleManager.isModuleInstalled(moduleName)
        )

        // AlwaysOnReceiver
        val moduleStatusAlwaysOnReceiver =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // A disabled receiver is not delivered broadcasts, so this ties AlwaysOnReceiver to the
        // module being on.
        setCLS(
            "host.stjin.cometin_ambientdisplay.service.AlwaysOnReceiver",
            moduleStatusAlwaysOnReceiver
        )

        // AlwaysOnForegroundService
        val moduleStatusAlwaysOnForegroundService =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // Same gating as the receiver above, evaluated once more.
        setCLS(
            "host.stjin.cometin_ambientdisplay.service.AlwaysOnForegroundService",
            moduleStatusAlwaysOnForegroundService
        )
    }

    /**
     * The boot receiver, tile and NotificationListener follow install state. SendToPc,
     * NoteManagerActivity and EditNoteActivity need install plus switched-on status. LaunchNotes
     * additionally depends on the "hide_icon" preference.
     */
    private fun cometinSync() {
        val moduleName = context.getString(R.string.module_cometin_sync)

        // _BOOT
        setCLS(
            "host.stjin.cometin_sync._BOOT.ReceiverActivity",
            moduleManager.isModuleInstalled(moduleName)
        )

        // Opens the private preferences file named after the module, even if the module is not
        // installed. It is read only for the "hide_icon" flag below.
        val notesPref = context.getSharedPreferences(moduleName, Context.MODE_PRIVATE)

        // QuickSettingsTileService
        setCLS(
            "host.stjin.cometin_sync.service.QuickSettingsTileService",
            moduleManager.isModuleInstalled(moduleName)
        )

        // NotificationListener
        setCLS(
            "host.stjin.cometin_sync.service.NotificationListener",
            moduleManager.isModuleInstalled(moduleName)
        )

        // SendToPc
        val moduleStatusSendToPc =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // Disabled unless the module is installed and switched on.
        setCLS(
            "host.stjin.cometin_sync.sendtopc.SendToPc",
            moduleStatusSendToPc
        )

        // NoteManagerActivity
        val moduleStatusNoteManager =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // Same rule for the note manager activity.
        setCLS(
            "host.stjin.cometin_sync.ui.notes.NoteManagerActivity",
            moduleStatusNoteManager
        )


        // EditNoteActivity
        val moduleStatusEditNote =
            if (moduleManager.isModuleInstalled(moduleName)) ModuleManager.getModuleStatus(
                context,
                moduleName
            ) else false
        // Same rule for the note editor activity.
        setCLS(
            "host.stjin.cometin_sync.ui.notes.EditNoteActivity",
            moduleStatusEditNote
        )

        // LaunchNotes
        var moduleStatusLaunchNotes = false
        // LaunchNotes starts false, so a missing module disables it without reading status or
        // preferences.
        if (moduleManager.isModuleInstalled(moduleName)) {
            // With the module installed and on, hide_icon false (or absent, since false is the
            // default) gives true and enables LaunchNotes, while hide_icon true gives false. If
            // status is false, && skips reading the preference.
            moduleStatusLaunchNotes =
                ModuleManager.getModuleStatus(context, moduleName) && !notesPref.getBoolean(
                    "hide_icon",
                    false
                )
        }
        setCLS(
            "host.stjin.cometin_sync.ui.notes.LaunchNotes",
            moduleStatusLaunchNotes
        )
    }


    /**
     * cls must be a fully qualified class name inside host.stjin.cometin. true maps to
     * COMPONENT_ENABLED_STATE_ENABLED and false to COMPONENT_ENABLED_STATE_DISABLED, so after the
     * first call the manifest default no longer applies. DONT_KILL_APP keeps the app process
     * running while the setting changes.
     */
    private fun setCLS(cls: String, b: Boolean) {
        // The two branches differ only in the state constant passed to PackageManager.
        if (b) {
            // Any exception is caught and logged, so the caller never sees a failure and
            // processing continues.
            try {
                context.packageManager.setComponentEnabledSetting(
                    ComponentName(
                        "host.stjin.cometin",
                        cls
                    ), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
                )
            } catch (ex: Exception) {
                // The log entry names the class and the requested Boolean.
                Log.out(
                    context,
                    "ComponentManager:setCLS()",
                    "host.stjin.cometin",
                    "Failed to set component (${cls}) state to $b",
                    false
                )
            }
        } else {
            // Disabling stops the system from launching this activity, service or receiver until
            // it is enabled again.
            try {
                context.packageManager.setComponentEnabledSetting(
                    ComponentName(
                        "host.stjin.cometin",
                        cls
                    ), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP
                )
            } catch (ex: Exception) {
                // Logged the same way as the enable branch, with b shown as false.
                Log.out(
                    context,
                    "ComponentManager:setCLS()",
                    "host.stjin.cometin",
                    "Failed to set component (${cls}) state to $b",
                    false
                )
            }

        }
    }

}
