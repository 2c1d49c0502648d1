/*
 * Tests the assistant-remap module under Robolectric from both ends. One end is the settings
 * screen, where the user picks a button, action or app; the other is the assistant gesture, which
 * runs the stored choice. A gesture is simulated by assist, which opens a session from
 * MyAssistantSessionService and hands it empty assist data. What the session did is then checked
 * through shadows of the notification, camera, audio, Bluetooth, settings and app-ops services, or
 * through toasts and started activities. Choices are either set directly with ModulePrefs or
 * picked from the screen's dialogs, and enableAtBoot switches the module on before gestures that
 * should act.
 */
package host.stjin.cometin_remapassistant

import android.accessibilityservice.AccessibilityService
import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.service.voice.VoiceInteractionSession
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import host.stjin.cometin.AppHost
import host.stjin.cometin.R as CometinR
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin_remapassistant.assistant.MyAssistantSessionService
import host.stjin.cometin_remapassistant.prefs.ModulePrefs
import host.stjin.cometin_remapassistant.service.GlobalAccessibilityService
import host.stjin.cometin_remapassistant.ui.RemapFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RemapAssistantTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The module key used for the screen intent, BootHelper and ModuleManager.
     */
    private val module = "cometin_remapassistant"
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() = AppHost.prepare()

    /** Opens the module's screen the way the module manager does. */
    private fun openScreen(): Pair<ModuleActivity, RemapFragment> {
        val intent = Intent(app, ModuleActivity::class.java).putExtra("module", module)
        val activity = Robolectric.buildActivity(ModuleActivity::class.java, intent).setup().get()
        AppHost.idle()
        // The module's UI sits in a navigation host fragment. Its primaryNavigationFragment is the
        // current destination, which here is RemapFragment.
        val host = activity.supportFragmentManager.findFragmentById(CometinR.id.nav_host_fragment_module_activity)!!
        return activity to host.childFragmentManager.primaryNavigationFragment as RemapFragment
    }

    /** The system's part: runs the services the app started. */
    private fun runStartedServices() {
        // Drains the queue of services the app started. Each intent gets a new instance, which is
        // created and given one start command; unlike ServiceHost, nothing is kept or stopped.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            // startCommand(0, 1) passes no flags and start ID 1.
            Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        }
        AppHost.idle()
    }

    /**
     * Writes this app's assistant service as the "assistant" component in Settings.Secure. This is
     * the state under which the screen's warning card goes away.
     */
    private fun makeAssistant() = Settings.Secure.putString(app.contentResolver, "assistant",
        "host.stjin.cometin/host.stjin.cometin_remapassistant.assistant.MyAssistantService")

    /** Switched on at boot: BootHelper starts the module's boot service with "enable". */
    private fun enableAtBoot() {
        BootHelper(app).startBootReceiver(module)
        // Runs the boot service that BootHelper queued, which switches the module on.
        runStartedServices()
    }

    /** The user turns the accessibility service on; the system connects it. */
    private fun connectAccessibility(): GlobalAccessibilityService {
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        // Only this app's service is listed in the enabled-services setting.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "host.stjin.cometin/" + GlobalAccessibilityService::class.java.name)
        val service = Robolectric.setupService(GlobalAccessibilityService::class.java)
        // The base class's protected method is invoked by reflection. The call dispatches to
        // GlobalAccessibilityService's own version, as the system's connect would.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        return service
    }

    /** The assistant gesture: the system opens a session of the assistant and hands it the assist data. */
    /** A device tells each new torch callback the torch's state at once; Robolectric's camera only reports changes. */
    private fun reportTorch(camera: CameraManager) {
        // If reading camera "0" fails, the callbacks are told the torch is off.
        val on = runCatching { shadowOf(camera).getTorchMode("0") }.getOrDefault(false)
        // torchCallbacks is a private static field of the shadow, so it is read by reflection with
        // a null receiver.
        val callbacks = ShadowCameraManager::class.java.getDeclaredField("torchCallbacks").apply { isAccessible = true }
        (callbacks.get(null) as Set<*>).toList().forEach { (it as CameraManager.TorchCallback).onTorchModeChanged("0", on) }
    }

    private fun assist(): VoiceInteractionSession {
        // A fresh session service per gesture, so no session state carries from one gesture to the
        // next.
        val sessionService = Robolectric.buildService(MyAssistantSessionService::class.java).create().get()
        // null means the session gets no arguments.
        val session = sessionService.onNewSession(null)
        shadowOf(session).create()
        // Passes empty assist data with no structure or content.
        session.onHandleAssist(Bundle(), null, null)
        AppHost.idle()
        // Every gesture must end its session, whatever action it ran, so each call checks this
        // before returning.
        assertTrue(shadowOf(session).isFinishing)
        return session
    }

    private fun chooseFromDialog(position: Int) {
        val list: ListView = (AppHost.shownDialog() as AlertDialog).listView
        // Clicks the row at that position, using the position as its item ID too.
        list.performItemClick(list, position, position.toLong())
        AppHost.idle()
    }

    private fun notificationText(idRes: Int): String? =
        notifications.getNotification(app.resources.getInteger(idRes))?.extras?.getString("android.title")

    @Test
    fun screenNeedsAssistantRoleThenStoresChosenButton() {
        val (activity, fragment) = openScreen()
        val root = fragment.requireView()
        // Not the assistant yet: the warning card shows and leads to the voice input settings.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.module_warning_card_include).visibility)
        activity.findViewById<View>(CometinR.id.module_warning_card_sub).performClick()
        AppHost.idle()
        (AppHost.shownDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog's positive button leads to the voice input settings, where the assistant is
        // chosen.
        AppHost.idle()
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        makeAssistant()
        // With the assistant set, the toolbar switches the module on by starting its service,
        // which runStartedServices then runs.
        activity.findViewById<View>(CometinR.id.fragment_module_toolbar_status).performClick()
        runStartedServices()
        assertTrue(ModuleManager.getModuleStatus(app, module))
        // onResume is called directly so the fragment rechecks the assistant setting, since the
        // activity is never paused and resumed here.
        fragment.onResume()
        assertEquals(View.GONE, root.findViewById<View>(R.id.module_warning_card_include).visibility)

        // The home chip stores "button_home", and after the tap it is checked while the back chip
        // is not.
        root.findViewById<Chip>(R.id.module_button_chip_home).performClick()
        AppHost.idle()
        assertEquals("button_home", ModulePrefs(app).action)
        assertTrue(root.findViewById<Chip>(R.id.module_button_chip_home).isChecked)
        assertFalse(root.findViewById<Chip>(R.id.module_button_chip_back).isChecked)
    }

    @Test
    fun screenStoresActionFromListAndAnAppWithItsActivity() {
        makeAssistant()
        enableAtBoot()
        val (activity, fragment) = openScreen()
        val root = fragment.requireView()
        val names = app.resources.getStringArray(R.array.LIST_ACTIONS_NAMES)
        // The two arrays run in parallel: the display name and the stored key of an action share
        // one index.
        val prefs = app.resources.getStringArray(R.array.LIST_ACTIONS_PREFS)

        // An action that needs the accessibility service asks for it.
        root.findViewById<MaterialButton>(R.id.module_choose_action_button).performClick()
        // Picks an action by its index in the prefs array, which is its row in this dialog.
        chooseFromDialog(prefs.indexOf("accessibilityAction_notifications"))
        assertEquals("accessibilityAction_notifications", ModulePrefs(app).action)
        // Once the action is stored, a second dialog asks for the accessibility service, and its
        // positive button opens those settings.
        val dialog = AppHost.shownDialog() as AlertDialog
        assertTrue(AppHost.texts(dialog.window!!.decorView).contains(app.getString(R.string.accessibility_service_required)))
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        // One that doesn't just shows as the current action. Voice assist, which the assistant
        // session doesn't run, isn't offered.
        root.findViewById<MaterialButton>(R.id.module_choose_action_button).performClick()
        // Voice assist is looked for by display name across every row the adapter offers.
        val offered = (AppHost.shownDialog() as AlertDialog).listView.adapter
        assertFalse((0 until offered.count).any { offered.getItem(it) == names[prefs.indexOf("action_voiceassist")] })
        val flashlight = prefs.indexOf("action_flashlight")
        chooseFromDialog(flashlight)
        assertEquals("action_flashlight", ModulePrefs(app).action)
        // The sub-text puts the chosen action's display name into the current-action string, e.g.
        // the flashlight's name at the flashlight's index.
        assertEquals(app.getString(R.string.remapassistant_action_current, names[flashlight]),
            root.findViewById<TextView>(R.id.module_ActionSubText).text.toString())

        // An app (the launcher lists this one), then one of its activities.
        root.findViewById<MaterialButton>(R.id.module_choose_app_button).performClick()
        // Choosing an app opens a second list, this one of that app's activity class names.
        chooseFromDialog(0)
        val activities = (AppHost.shownDialog() as AlertDialog).listView.adapter
        // The first row whose item equals ModuleActivity's class name.
        val moduleActivity = (0 until activities.count).first { activities.getItem(it) == ModuleActivity::class.java.name }
        chooseFromDialog(moduleActivity)
        val stored = ModulePrefs(app)
        // The stored action is "app_" followed by the app's label "Cometin", alongside the package
        // and activity that were picked.
        assertEquals("app_Cometin", stored.action)
        assertEquals("host.stjin.cometin", stored.packageName)
        assertEquals(ModuleActivity::class.java.name, stored.activity)
        assertEquals(app.getString(R.string.remapassistant_app_current, "Cometin"),
            root.findViewById<TextView>(R.id.module_LaunchappSubText).text.toString())
    }

    @Test
    fun gestureWhileModuleIsOffPostsNotEnabledNotificationOpeningTheModule() {
        // The module was never switched on, so the gesture only notifies.
        assist()
        val notification = notifications.getNotification(app.resources.getInteger(CometinR.integer.ID_notification_not_enabled_remapassistant))
        assertNotNull(notification)
        // savedIntent is the intent held by the notification's PendingIntent.
        val opens = shadowOf(notification.contentIntent).savedIntent
        assertEquals(ModuleActivity::class.java.name, opens.component!!.className)
        assertEquals(module, opens.getStringExtra("module"))
    }

    @Test
    fun gesturePressesButtonsThroughTheAccessibilityServiceOnlyWhenItIsOn() {
        enableAtBoot()
        // The choice is set directly in prefs rather than through the screen.
        ModulePrefs(app).setAction("button_home")
        // No accessibility service is connected yet, so the home press can't be made and a
        // notification says so.
        assist()
        assertEquals(app.getString(R.string.accessibility_service_required),
            notificationText(CometinR.integer.ID_notification_accessibility_required_remapassistant))

        val a11y = connectAccessibility()
        assist()
        ModulePrefs(app).setAction("accessibilityAction_quicksettings")
        assist()
        // The list holds exactly the two presses made after connecting, in order, so the first
        // gesture performed none.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_HOME, AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS),
            shadowOf(a11y).globalActionsPerformed)
    }

    @Test
    fun gestureTogglesFlashlightRingerBluetoothAndRotation() {
        enableAtBoot()
        val prefs = ModulePrefs(app)
        // Flashlight: on, then off again; a device without one says so.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        // The flash feature plus one camera "0" with empty characteristics is enough for the torch
        // calls to work.
        val camera = app.getSystemService(CameraManager::class.java)
        shadowOf(camera).addCamera("0", Shadow.newInstanceOf(CameraCharacteristics::class.java))
        prefs.setAction("action_flashlight")
        assist()
        // After each gesture the callbacks are told the torch state, so the module sees it as a
        // device would report it.
        reportTorch(camera)
        assertTrue(shadowOf(camera).getTorchMode("0"))
        assist()
        reportTorch(camera)
        assertFalse(shadowOf(camera).getTorchMode("0"))
        // Switched on elsewhere, one gesture switches it off
        camera.setTorchMode("0", true)
        // The torch was turned on outside the module. The gesture must take that state from the
        // callbacks and turn the torch off, not on.
        assist()
        reportTorch(camera)
        assertFalse(shadowOf(camera).getTorchMode("0"))
        // Without the flash feature, the gesture only shows a toast.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false)
        assist()
        assertEquals(app.getString(R.string.Devicedoesnotsupportflashlight), ShadowToast.getTextOfLatestToast())

        // Ringer: without Do Not Disturb access the settings open; with it the mode cycles.
        prefs.setAction("action_toggleringer")
        assist()
        // Without policy access, the gesture opens the Do Not Disturb access settings instead of
        // changing the mode.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        notifications.setNotificationPolicyAccessGranted(true)
        val audio = app.getSystemService(AudioManager::class.java)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        // Starting from NORMAL, three gestures give VIBRATE, then SILENT, then NORMAL again.
        val modes = (1..3).map { assist(); audio.ringerMode }
        assertEquals(listOf(AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_SILENT, AudioManager.RINGER_MODE_NORMAL), modes)

        // Bluetooth
        prefs.setAction("action_togglebluetooth")
        // The adapter starts disabled, so one gesture must enable it.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        (Shadow.extract(adapter) as ShadowBluetoothAdapter).setEnabled(false)
        assist()
        assertTrue(adapter.isEnabled)

        // Rotation lock: needs the permission to modify system settings.
        prefs.setAction("action_rotationlock")
        // Auto-rotate starts on (1). A gesture sets it to 0, which locks rotation.
        Settings.System.putInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 1)
        assist()
        assertEquals(0, Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION))
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        assist()
        assertEquals(0, Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION))
        assertEquals(app.getString(R.string.notification_write_settings_required),
            notificationText(CometinR.integer.ID_notification_write_settings_required_remapassistant))
    }

    @Test
    fun gestureLaunchesTheChosenAppOrSaysNothingIsChosen() {
        enableAtBoot()
        // No action is stored yet.
        assist()
        assertEquals(app.getString(R.string.notification_no_action),
            notificationText(CometinR.integer.ID_notification_no_action_remapassistant))

        val prefs = ModulePrefs(app)
        prefs.setAction("app_Cometin")
        prefs.setPackagename("host.stjin.cometin")
        // An empty activity means the app's launcher entry is started.
        prefs.setActivity("")
        assist()
        assertEquals(app.packageManager.getLaunchIntentForPackage("host.stjin.cometin")!!.component,
            shadowOf(app).nextStartedActivity.component)

        // With an activity set, that class is started instead.
        prefs.setActivity(ModuleActivity::class.java.name)
        assist()
        assertEquals(ModuleActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // From here on, Robolectric fails to start activities that no package declares, instead of
        // just recording them.
        shadowOf(app).checkActivities(true)
        // An activity class that the package does not declare.
        prefs.setActivity("host.stjin.cometin.Gone")
        assist()
        assertEquals(app.getString(R.string.remapassistant_activity_not_found), ShadowToast.getTextOfLatestToast())
        // A package that isn't installed.
        prefs.setPackagename("org.example.gone")
        prefs.setActivity("")
        assist()
        assertEquals(app.getString(R.string.remapassistant_app_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun systemCanBindTheAssistantFromItsManifestEntry() {
        // Queries this app's own services that handle the voice interaction action, with meta-data
        // loaded so their XML can be read.
        val found = app.packageManager.queryIntentServices(
            Intent("android.service.voice.VoiceInteractionService").setPackage(app.packageName), PackageManager.GET_META_DATA)
        // single() fails unless exactly one such service is declared.
        val info = found.single().serviceInfo
        // The system binds a voice interaction service only when it is guarded by this permission.
        assertEquals("android.permission.BIND_VOICE_INTERACTION", info.permission)
        val xml = info.loadXmlMetaData(app.packageManager, "android.voice_interaction")!!
        // Advances the parser until it reaches the voice-interaction-service element.
        while (xml.name != "voice-interaction-service") xml.next()
        val ns = "http://schemas.android.com/apk/res/android"
        // Attributes are read in the android namespace, and supportsAssist counts as false if it
        // is absent.
        assertTrue(xml.getAttributeBooleanValue(ns, "supportsAssist", false))
        // The named session and recognition classes must both load and extend the platform types
        // the system binds for those roles.
        assertTrue(android.service.voice.VoiceInteractionSessionService::class.java
            .isAssignableFrom(Class.forName(xml.getAttributeValue(ns, "sessionService"))))
        assertTrue(android.speech.RecognitionService::class.java
            .isAssignableFrom(Class.forName(xml.getAttributeValue(ns, "recognitionService"))))
    }
}
