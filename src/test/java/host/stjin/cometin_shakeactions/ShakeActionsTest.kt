/*
 * Tests the shake-actions module end to end under Robolectric. Each test switches the module on
 * through its screen, the boot helper, the quick settings tile or the boot broadcast. It then
 * sends accelerometer events to the shadow sensor manager and checks stored prefs, system
 * settings, global accessibility actions, toasts and notifications. Robolectric does not run
 * started services by itself, so runStartedServices drains the started-service queue and keeps the
 * one ShakeDetectorService controller in detector. Later starts of the detector go to that same
 * controller. Shakes and counts are spaced with real Thread.sleep calls, and one wait also
 * advances the shadow clock, so the tests depend on elapsed time between events.
 */
package host.stjin.cometin_shakeactions

import android.accessibilityservice.AccessibilityService
import android.app.ActivityManager
import android.app.Application
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Vibrator
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.switchmaterial.SwitchMaterial
import host.stjin.cometin.AppHost
import host.stjin.cometin.Powermanager
import host.stjin.cometin.R as CometinR
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin_shakeactions.prefs.ModulePrefs
import host.stjin.cometin_shakeactions.service.GlobalAccessibilityService
import host.stjin.cometin_shakeactions.service.QuickSettingsTileService
import host.stjin.cometin_shakeactions.service.ShakeDetectorService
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import host.stjin.cometin_shakeactions.ui.advanced.ShakeActionsFragment as AdvancedScreen
import host.stjin.cometin_shakeactions.ui.simple.ShakeActionsFragment as SimpleScreen

@RunWith(RobolectricTestRunner::class)
class ShakeActionsTest {
    /**
     * A getter, so each access returns the application Robolectric set up for the current test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Module id handed to ModuleActivity, BootHelper and ModuleManager alike.
     */
    private val module = "cometin_shakeactions"
    /**
     * A getter that builds a new ModulePrefs on each access, so every read sees what the screen or
     * the service has just stored.
     */
    private val prefs get() = ModulePrefs(app)
    /**
     * Shadow of the notification manager, used to look up posted notifications by id.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * Controller of the running detector service; it stays null until runStartedServices first
     * builds one, and JUnit makes a new test object per test, so it never carries over.
     */
    private var detector: ServiceController<ShakeDetectorService>? = null

    @Before
    fun setUp() {
        AppHost.prepare()
        // shake() looks up the default accelerometer, so one must be registered with the shadow
        // sensor manager before any test runs.
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    }

    private fun openScreen(): ModuleActivity {
        // The "module" extra tells ModuleActivity which module's screen to show.
        val intent = Intent(app, ModuleActivity::class.java).putExtra("module", module)
        val activity = Robolectric.buildActivity(ModuleActivity::class.java, intent).setup().get()
        // setup() runs create, start and resume; the idle afterwards lets queued host work finish
        // before views are read.
        AppHost.idle()
        return activity
    }

    /**
     * Returns the fragment the nav host shows now, which tells the simple screen from the advanced
     * one; the !! makes a test fail at once if none is shown.
     */
    private fun screen(activity: ModuleActivity): Fragment =
        activity.supportFragmentManager.findFragmentById(CometinR.id.nav_host_fragment_module_activity)!!
            .childFragmentManager.primaryNavigationFragment!!

    /** The system's part: runs the services the app started; the detector is then listed as running. */
    private fun runStartedServices() {
        while (true) {
            // Each call removes one intent from the queue, so the loop ends once every started
            // service has been handled.
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(intent.component!!.className) as Class<Service>
            // A repeat start of the detector is delivered to the existing controller as a new
            // onStartCommand with start id 2, so only one instance ever exists.
            if (cls == ShakeDetectorService::class.java && detector != null) {
                detector!!.withIntent(intent).startCommand(0, 2)
                continue
            }
            val controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1)
            if (cls == ShakeDetectorService::class.java) {
                @Suppress("UNCHECKED_CAST")
                detector = controller as ServiceController<ShakeDetectorService>
                // setServices replaces the whole list, so the detector is the only service the
                // activity manager reports as running.
                shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
                    ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, cls) }))
            }
        }
        AppHost.idle()
    }

    private fun enableAtBoot() {
        // Starts the module the way the boot receiver would, and then runs the services so the
        // detector is listening before any shake.
        BootHelper(app).startBootReceiver(module)
        runStartedServices()
    }

    /** Firm shakes (about 15 g: at the default sensitivity 4 the threshold is 17 - 4 = 13 g). */
    private fun shake(times: Int = 1, force: Float = 150f) = repeat(times) {
        // The sleep spaces each shake 150 ms of real time from the one before it.
        Thread.sleep(150)
        val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
        val sensor = app.getSystemService(SensorManager::class.java).getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // The event reaches every registered listener, including the detector once it is running;
        // the whole force is put on the z axis.
        sensorManager.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(0f, 0f, force)).build())
    }

    /**
     * Reads the auto-rotate setting, defaulting to 0; the rotation-lock action shows up as this
     * value flipping between 0 and 1.
     */
    private fun rotation() = Settings.System.getInt(app.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)

    private fun connectAccessibility(): GlobalAccessibilityService {
        // The secure settings mark the service as enabled before it is created.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "host.stjin.cometin/" + GlobalAccessibilityService::class.java.name)
        val service = Robolectric.setupService(GlobalAccessibilityService::class.java)
        // onServiceConnected is protected, so it is called by reflection to run the service's
        // connect code.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        return service
    }

    private fun drag(seekBar: SeekBar, progress: Int) {
        // Sends the full start, change and stop sequence with fromUser true, as a real touch
        // would.
        val listener = shadowOf(seekBar).onSeekBarChangeListener
        listener.onStartTrackingTouch(seekBar)
        listener.onProgressChanged(seekBar, progress, true)
        listener.onStopTrackingTouch(seekBar)
    }

    /** A finger on the switch: the listeners only act on pressed switches. */
    private fun press(view: View) {
        view.isPressed = true
        view.performClick()
        view.isPressed = false
    }

    @Test
    fun simpleScreenSwitchesOnFromToolbarAndSavesItsSettings() {
        val activity = openScreen()
        assertTrue(screen(activity) is SimpleScreen)
        // The toolbar status view switches the module on; the detector exists only after
        // runStartedServices, and its foreground notification is checked after that.
        activity.findViewById<View>(CometinR.id.fragment_module_toolbar_status).performClick()
        runStartedServices()
        assertTrue(ModuleManager.getModuleStatus(app, module))
        assertEquals(app.getString(R.string.shakeaction_active),
            shadowOf(detector!!.get()).lastForegroundNotification.extras.getString("android.title"))

        val root = screen(activity).requireView()
        root.findViewById<Chip>(R.id.module_button_chip_back).performClick()
        assertEquals("button_back", prefs.getAction())
        assertTrue(root.findViewById<Chip>(R.id.module_button_chip_back).isChecked)

        // Progress 3 stores 3 and updates the title, while progress 0 below stores 1, so the
        // stored count never falls below one shake.
        drag(root.findViewById(R.id.module_seekbar_amountofshakesneeded), 3)
        assertEquals(3, prefs.amountOfShakesNeeded)
        assertEquals(app.getString(R.string.shakes_required_before_executing_action_, 3),
            root.findViewById<TextView>(R.id.module_title_amountofshakesneeded).text.toString())
        drag(root.findViewById(R.id.module_seekbar_amountofshakesneeded), 0)
        assertEquals(1, prefs.amountOfShakesNeeded)
        // Sensitivity is stored as progress plus one: progress 1 stores 2.
        drag(root.findViewById(R.id.module_seekbar_sensitivity), 1)
        assertEquals(2, prefs.sensitivity)
        drag(root.findViewById(R.id.module_seekbar_sensitivity), 13)
        assertEquals(app.getString(R.string.sensitivity_, app.getString(R.string.very_sensitive)),
            root.findViewById<TextView>(R.id.module_title_sensitivity).text.toString())

        // The switch stores what it shows, the card flips the stored value.
        val screenOff = root.findViewById<SwitchMaterial>(R.id.module_ScreenOffEnableSwitch)
        // The screen-off switch starts checked, so the stored default is true.
        assertTrue(screenOff.isChecked)
        press(screenOff)
        assertFalse(prefs.screenOffBehaviourEnabled)
        // The switch is looked up again to show that the view follows the stored value.
        assertFalse(root.findViewById<SwitchMaterial>(R.id.module_ScreenOffEnableSwitch).isChecked)
        press(root.findViewById<SwitchMaterial>(R.id.module_ScreenOffEnableSwitch))
        assertTrue(prefs.screenOffBehaviourEnabled)
        // A click on the card flips vibrate from its default true to false, and the switch then
        // follows.
        root.findViewById<MaterialCardView>(R.id.module_vibrateEnableCard).performClick()
        assertFalse(prefs.vibrateOnActionEnabled)
        assertFalse(root.findViewById<SwitchMaterial>(R.id.module_vibrateEnableSwitch).isChecked)

        // The button turns on advanced mode, and after the idle the nav host shows the advanced
        // screen.
        root.findViewById<ExtendedFloatingActionButton>(R.id.module_fab).performClick()
        AppHost.idle()
        assertTrue(prefs.advancedModeEnabled)
        assertTrue(screen(activity) is AdvancedScreen)
    }

    @Test
    fun advancedScreenKeepsAnActionPerShakeCountAndLeadsBackToSimple() {
        // The module is on before the screen opens.
        enableAtBoot()
        prefs.advancedModeEnabled = true
        val activity = openScreen()
        assertTrue(screen(activity) is AdvancedScreen)
        val root = screen(activity).requireView()

        // A number chip picks the slot, and the action chip clicked next is stored under that
        // slot's count.
        root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_3).performClick()
        root.findViewById<Chip>(R.id.module_button_chip_home).performClick()
        root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_5).performClick()
        root.findViewById<Chip>(R.id.module_button_chip_power).performClick()
        assertEquals("button_home", prefs.getAction("3"))
        assertEquals("button_power", prefs.getAction("5"))
        // The unkeyed simple-mode action stays empty while slots are set.
        assertEquals("", prefs.getAction())
        // Picking slot 3 again re-checks only the action stored for it.
        root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_3).performClick()
        assertTrue(root.findViewById<Chip>(R.id.module_button_chip_home).isChecked)
        assertFalse(root.findViewById<Chip>(R.id.module_button_chip_power).isChecked)

        // A long press clears only that slot and shows a toast naming it; slot 5 keeps its action.
        root.findViewById<Chip>(R.id.module_shakeactions_advanced_num_3).performLongClick()
        assertEquals("", prefs.getAction("3"))
        assertEquals(app.getString(R.string.cleared_slot_s, "3"), ShadowToast.getTextOfLatestToast())
        assertEquals("button_power", prefs.getAction("5"))

        // The image switches back to simple mode and the screen follows after the idle.
        root.findViewById<ImageView>(R.id.module_shakeactions_advanced_num_simple_mode).performClick()
        AppHost.idle()
        assertFalse(prefs.advancedModeEnabled)
        assertTrue(screen(activity) is SimpleScreen)
    }

    @Test
    fun shakesDoTheSimpleActionAtTheChosenCount() {
        // Rotation lock is set to run after two shakes; the first rotation value is 0.
        prefs.setAction("action_rotationlock")
        prefs.amountOfShakesNeeded = 2
        enableAtBoot()
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        shake(force = 100f) // about 10 g: too weak to count
        // The first counted shake; the rotation stays 0 until the second one.
        shake()
        assertEquals(0, rotation())
        shake()
        // The second shake runs the action, and the phone vibrates because vibrate is on by
        // default.
        assertEquals(1, rotation())
        assertTrue(vibrator.isVibrating)
        // The count starts again after the action.
        shake()
        assertEquals(1, rotation())
        shake()
        assertEquals(0, rotation())

        // Screen off, with the screen-off option off: shakes are ignored until the screen is back.
        prefs.screenOffBehaviourEnabled = false
        // The broadcast reaches the detector's receiver only after the idle.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        AppHost.idle()
        shake(2)
        assertEquals(0, rotation())
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        AppHost.idle()
        Thread.sleep(3100) // a new count
        shake(2)
        // After screen-on, two fresh shakes run the action again and flip rotation from 0 to 1.
        assertEquals(1, rotation())
    }

    @Test
    fun advancedModeWaitsForTheLastShakeThenDoesThatCountsAction() {
        // Accessibility is connected before the detector starts, so the recents actions have a
        // service to run on.
        val a11y = connectAccessibility()
        prefs.advancedModeEnabled = true
        prefs.setAction("button_back", "2")
        prefs.setAction("accessibilityAction_lastusedapp", "3")
        enableAtBoot()
        // Three shakes hit slot 3, yet nothing runs at once, because advanced mode waits for
        // further shakes.
        shake(3)
        assertTrue(shadowOf(a11y).globalActionsPerformed.isEmpty())
        // The real 1400 ms wait ends the shake series; the 200 ms clock advance then runs the
        // delayed second recents press.
        Thread.sleep(1400)
        ShadowSystemClock.advanceBy(Duration.ofMillis(200)) // the second press comes 150 ms later
        AppHost.idle()
        // The last used app: recents twice, 150 ms apart.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_RECENTS, AccessibilityService.GLOBAL_ACTION_RECENTS),
            shadowOf(a11y).globalActionsPerformed)

        // One shake does nothing; four shakes with no action for four say so.
        Thread.sleep(3100)
        // One shake falls into slot 1, which is empty, so the count of global actions stays at 2.
        shake()
        Thread.sleep(1400)
        AppHost.idle()
        assertEquals(2, shadowOf(a11y).globalActionsPerformed.size)
        Thread.sleep(3100)
        // Four shakes hit slot 4, which has no action, so a notification titled with the no-action
        // text is posted under the id from resources.
        shake(4)
        Thread.sleep(1400)
        AppHost.idle()
        assertEquals(app.getString(R.string.notification_no_action), notifications
            .getNotification(app.resources.getInteger(CometinR.integer.ID_notification_no_action_desc_shakeactions))
            .extras.getString("android.title"))
    }

    @Test
    fun shakeOpensTheChosenActivityOrSaysItIsGone() {
        // The app action needs its package and activity name stored next to it.
        prefs.setAction("app_Cometin")
        prefs.setPackageName("host.stjin.cometin")
        prefs.setActivity(ModuleActivity::class.java.name)
        enableAtBoot()
        shake()
        assertEquals(ModuleActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // From here on, an activity that does not resolve makes startActivity throw, so the
        // unknown class set below leads to the not-found toast.
        shadowOf(app).checkActivities(true)
        prefs.setActivity("host.stjin.cometin.Gone")
        Thread.sleep(3100)
        shake()
        assertEquals(app.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tileAndNotificationStopSwitchTheModule() {
        // A tile click turns the module on and starts the detector, which runStartedServices then
        // runs.
        val tile = Robolectric.setupService(QuickSettingsTileService::class.java)
        tile.onClick()
        runStartedServices()
        assertTrue(ModuleManager.getModuleStatus(app, module))
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertNotNull(detector)

        // The foreground notification's Stop action: the service stops itself, the module is off.
        val stop = shadowOf(detector!!.get()).lastForegroundNotification.actions.single()
        assertEquals(app.getString(R.string.stop), stop.title.toString())
        // savedIntent is the intent held inside the action's PendingIntent; it is delivered as
        // start id 3.
        val stopIntent = shadowOf(stop.actionIntent).savedIntent
        detector!!.withIntent(stopIntent).startCommand(0, 3)
        assertTrue(shadowOf(detector!!.get()).isStoppedBySelf)
        // The module reads as off only once the controller has been destroyed.
        detector!!.destroy()
        assertFalse(ModuleManager.getModuleStatus(app, module))
        // onStartListening refreshes the tile state from the module status.
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        // A second on and off cycle through the tile alone: the off click stops the detector,
        // which shows up as the next stopped service.
        tile.onClick()
        runStartedServices()
        tile.onClick()
        assertFalse(ModuleManager.getModuleStatus(app, module))
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals(ShakeDetectorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun bootStartsTheModulesMarkedToBoot() {
        // Two modules are marked to boot, so the boot receiver is expected to start both.
        BootHelper(app).setShouldBoot(module, true)
        BootHelper(app).setShouldBoot("cometin_remapassistant", true)
        Powermanager().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        AppHost.idle()
        runStartedServices()
        assertTrue(ModuleManager.getModuleStatus(app, module))
        assertTrue(ModuleManager.getModuleStatus(app, "cometin_remapassistant"))
        assertNotNull(detector)
        // The detector must be registered as a sensor listener once boot has run.
        assertTrue(shadowOf(app.getSystemService(SensorManager::class.java)).hasListener(detector!!.get()))
    }
}
