/*
 * Exercises the pocket-mode module end to end under Robolectric: its module switch, the service
 * that reads the proximity sensor, and the accessibility service that draws the lock overlay.
 * ServiceHost takes the system's part for started services. After any start or stop, a test calls
 * settle and then reads the running PocketModeService through ServiceHost.get. A sensor reading is
 * sent only once the service has registered its listener, and the main looper is then advanced 3 s
 * so the service's delayed check runs. Screen-off and user-present broadcasts decide whether a
 * near reading adds the overlay.
 */
package host.stjin.cometin_pocketmode

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import host.stjin.cometin.AppHost
import host.stjin.cometin.R
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin_immersive.ServiceHost
import host.stjin.cometin_pocketmode.service.GlobalAccessibilityService
import host.stjin.cometin_pocketmode.service.PocketModeService
import host.stjin.cometin_pocketmode.service.QuickSettingsTileService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PocketModeTest {
    /**
     * Read anew on each use, since Robolectric gives each test its own application.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val notifications get() = app.getSystemService(NotificationManager::class.java)
    private val sensors get() = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * The module's on/off state as ModuleManager records it; the tests read it after settling.
     */
    private fun enabled() = ModuleManager.getModuleStatus(app, "cometin_pocketmode")
    /**
     * A fresh proximity sensor for each test. A test adds it to the sensor manager only when the
     * device should have one.
     */
    private lateinit var proximity: Sensor

    @Before
    fun setUp() {
        AppHost.prepare()
        ServiceHost.reset()
        // These flags live on a shared object, so a screen-off or unlock from an earlier test
        // would otherwise change whether the overlay appears.
        PocketModeService.PocketModeService.overlayVisible = false
        PocketModeService.PocketModeService.unlockedThisSession = false
        // Cleared so that no accessibility service connected in an earlier test is still held
        // here.
        GlobalAccessibilityService.instance = null
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
    }

    @After
    fun tearDown() = ServiceHost.reset()

    /** The user switches the module's accessibility service on; the system binds it. */
    private fun accessibilityOn(): GlobalAccessibilityService {
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        // The setting holds a colon-separated list with another entry first, so the module's
        // service is one entry among several rather than the whole value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "other/x.Y:host.stjin.cometin/host.stjin.cometin_pocketmode.service.GlobalAccessibilityService")
        val service = Robolectric.setupService(GlobalAccessibilityService::class.java)
        // onServiceConnected is protected, so it is called by reflection, doing what the system
        // does after binding the service.
        GlobalAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        return service
    }

    private fun openScreen(): ModuleActivity {
        val intent = Intent(app, ModuleActivity::class.java).putExtra("module", "cometin_pocketmode")
        val activity = Robolectric.buildActivity(ModuleActivity::class.java, intent).setup().get()
        // Setting up the screen may start services; settle runs them before the test looks.
        ServiceHost.settle()
        return activity
    }

    /**
     * Null while the service isn't running. Otherwise it is the notification the service last
     * passed to startForeground.
     */
    private fun foreground(): Notification? = ServiceHost.get(PocketModeService::class.java)
        ?.let { shadowOf(it).lastForegroundNotification }

    /**
     * The views added through the accessibility service's window manager, which are the overlays
     * it is currently showing.
     */
    private fun overlays(service: GlobalAccessibilityService) =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views

    /** Waits for the service's next sensor poll, gives it a reading, and lets its 3 s check run. */
    private fun reading(distance: Float) {
        val service = ServiceHost.get(PocketModeService::class.java)!!
        // Allows 6 s for the service to register its listener, checking every 20 ms. If it never
        // does, the assertion below fails instead of the loop hanging.
        val end = System.currentTimeMillis() + 6_000
        while (!sensors.hasListener(service, proximity) && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(sensors.hasListener(service, proximity))
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(floatArrayOf(distance)).build())
        // Advances the main looper's clock by 3 s instead of waiting that long in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3_000))
    }

    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        // Runs the receivers the broadcast reached before the test checks the result.
        ShadowLooper.idleMainLooper()
    }

    /** The module on, its service running as the toolbar starts it. */
    private fun started(): GlobalAccessibilityService {
        sensors.addSensor(proximity)
        val accessibility = accessibilityOn()
        BootHelper(app).startBootReceiver("cometin_pocketmode")
        ServiceHost.settle()
        return accessibility
    }

    @Test
    fun withoutAccessibilityTheWarningOpensItsSettings() {
        val activity = openScreen()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.module_warning_card_include).visibility)
        activity.findViewById<View>(R.id.module_warning_card_sub).performClick()
        (AppHost.shownDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun enableFromToolbarAndStopFromNotification() {
        sensors.addSensor(proximity)
        accessibilityOn()
        val activity = openScreen()
        // The accessibility service is on, so the warning card is hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.module_warning_card_include).visibility)
        activity.findViewById<Toolbar>(R.id.fragment_module_toolbar_status).performClick()
        ServiceHost.settle()
        assertTrue(enabled())
        val notification = foreground()!!
        assertEquals("Pocket mode is active", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("cometin_pocketmode", shadowOf(notification.contentIntent).savedIntent.getStringExtra("module"))

        // Starting the Stop action's saved intent is what tapping Stop does. Settle then hands
        // that intent to the running service and destroys the service once it stops itself or is
        // stopped.
        app.startService(shadowOf(notification.actions.single { it.title == "Stop" }.actionIntent).savedIntent)
        ServiceHost.settle()
        assertFalse(enabled())
        // get returns null once ServiceHost has destroyed the service and dropped it from the
        // running map.
        assertNull(ServiceHost.get(PocketModeService::class.java))
    }

    @Test
    fun enablingWithoutAccessibilityPostsTheNotification() {
        sensors.addSensor(proximity)
        // No accessibility service is on here. The module tries to start, but the service never
        // runs, and a notification asks for accessibility instead.
        BootHelper(app).startBootReceiver("cometin_pocketmode")
        ServiceHost.settle()
        assertNull(ServiceHost.get(PocketModeService::class.java))
        val posted = shadowOf(notifications).getNotification(app.resources.getInteger(R.integer.ID_notification_draw_permissions_required_pocketmode))
        assertEquals("Accessibility service required", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(posted.contentIntent).savedIntent.action)
    }

    @Test
    fun inAPocketTheOverlayTakesSevenTapsAndUnlockRemovesIt() {
        val accessibility = started()
        reading(0f)
        assertTrue(overlays(accessibility).isEmpty()) // screen on: nothing

        broadcast(Intent.ACTION_SCREEN_OFF)
        reading(0f)
        val overlay = overlays(accessibility).single()
        val button = overlay.findViewById<Button>(host.stjin.cometin_pocketmode.R.id.pocketmode_overlay_button)
        // Six taps leave one of seven, and the button counts down the taps that remain.
        repeat(6) { button.performClick() }
        assertEquals("1 more taps to unlock", button.text.toString())
        // The seventh tap removes the overlay.
        button.performClick()
        assertTrue(overlays(accessibility).isEmpty())
        reading(0f)
        assertTrue(overlays(accessibility).isEmpty()) // unlocked by taps: not again this screen-off

        // A new screen-off starts a new session, so a near reading brings the overlay back.
        broadcast(Intent.ACTION_SCREEN_OFF)
        reading(0f)
        assertEquals(1, overlays(accessibility).size)
        // Unlocking the phone removes the overlay without any taps.
        broadcast(Intent.ACTION_USER_PRESENT)
        assertTrue(overlays(accessibility).isEmpty())
    }

    @Test
    fun aFarReadingAfterScreenOffDoesNotDisarmLaterReadings() {
        val accessibility = started()
        broadcast(Intent.ACTION_SCREEN_OFF)
        // A far reading right after screen-off shows no overlay, but later polls must still be
        // able to show it.
        reading(5f)
        assertTrue(overlays(accessibility).isEmpty())
        reading(0f) // the next poll, seconds later
        assertEquals(1, overlays(accessibility).size)
        reading(5f) // taken out of the pocket
        assertTrue(overlays(accessibility).isEmpty())
    }

    @Test
    fun screenOffsAreWatchedWithTheOneWakeLockThatStopReleases() {
        val accessibility = started()
        // The wake lock taken when the service started.
        val lock = ShadowPowerManager.getLatestWakeLock()
        broadcast(Intent.ACTION_SCREEN_OFF)
        broadcast(Intent.ACTION_USER_PRESENT)
        broadcast(Intent.ACTION_SCREEN_OFF)
        reading(0f)
        assertEquals(1, overlays(accessibility).size)
        // The same lock object after screen-off, user-present and screen-off again, so repeated
        // screen-offs take no new lock. It stays held while the overlay shows.
        assertSame(lock, ShadowPowerManager.getLatestWakeLock())
        assertTrue(lock.isHeld)
        // Stopping the module through BootHelper must release that lock.
        BootHelper(app).stopBootReceiver("cometin_pocketmode")
        ServiceHost.settle()
        assertFalse(lock.isHeld)
    }

    @Test
    fun withoutAProximitySensorTheServiceStopsAndTheModuleTurnsOff() {
        // No sensor is added, so the sensor manager offers no proximity sensor.
        accessibilityOn()
        BootHelper(app).startBootReceiver("cometin_pocketmode")
        ServiceHost.settle()
        // The service does not stay running, and the module ends up switched off.
        assertNull(ServiceHost.get(PocketModeService::class.java))
        assertFalse(enabled())
    }

    @Test
    fun tileAndBootSwitchTheModule() {
        sensors.addSensor(proximity)
        accessibilityOn()
        // Marks the module to start at boot, then sends the boot broadcast the system would.
        BootHelper(app).setShouldBoot("cometin_pocketmode", true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        val end = System.currentTimeMillis() + 8_000
        // The service may only appear after some time. Settle runs one round at a time, for up to
        // 8 s, until ServiceHost holds the service.
        while (ServiceHost.get(PocketModeService::class.java) == null && System.currentTimeMillis() < end) ServiceHost.settle(1)
        assertNotNull(foreground())

        val tile = Robolectric.setupService(QuickSettingsTileService::class.java)
        // Each tap on the tile flips the module. This first tap turns it off, since boot switched
        // it on.
        tile.onClick()
        ServiceHost.settle()
        assertFalse(enabled())
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertNull(ServiceHost.get(PocketModeService::class.java))
        // A second tap switches the module back on and starts the service again.
        tile.onClick()
        ServiceHost.settle()
        assertTrue(enabled())
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertNotNull(ServiceHost.get(PocketModeService::class.java))
    }
}
