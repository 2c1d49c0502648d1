/*
 * Tests the flip-to-silence module, whose foreground service reads the accelerometer and the
 * proximity sensor. While the phone lies face down it sets Do Not Disturb to alarms only, and it
 * sets it back when the phone is turned up. lie() feeds one reading from each sensor, then
 * advances the main looper 3 seconds so the service's next check sees them. The tests cover the
 * screen toggle, smart versus simple detection, vibration, the path through the tile without Do
 * Not Disturb access, and the stop action in the foreground notification.
 */
package host.stjin.cometin_fliptoshhh

import android.app.Notification
import android.app.NotificationManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.View
import androidx.appcompat.app.AlertDialog
import host.stjin.cometin.AppHost
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin_betterrotation.ModuleDevice
import host.stjin.cometin_fliptoshhh.service.FlipToShhhService
import host.stjin.cometin_fliptoshhh.service.QuickSettingsTileService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowVibrator
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FlipToShhhTest {
    /**
     * ModuleDevice holds the application; this is a getter, so every read follows it.
     */
    private val app get() = ModuleDevice.app
    private val module = "cometin_fliptoshhh"
    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)
    /**
     * Getters, so each use gets the shadow of the current system service.
     */
    private val sensorManager get() = shadowOf(app.getSystemService(SensorManager::class.java))
    /**
     * Fresh sensors are made for each test instance and registered with the sensor manager in
     * setUp, before any service looks them up.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)

    @Before
    fun setUp() {
        AppHost.prepare()
        // Resets shared helper state before each test; tearDown stops whatever services the test
        // left running.
        ModuleDevice.reset()
        sensorManager.addSensor(accelerometer)
        sensorManager.addSensor(proximity)
        // Every test starts with all interruptions allowed, the state that the face-up assertions
        // expect back.
        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
    }

    @After
    fun tearDown() = ModuleDevice.stopAll()

    private fun click(activity: ModuleActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        // Lets services and posted work run after the click.
        ModuleDevice.settle()
    }

    /**
     * The phone lies still for one of the service's sampling bursts ([z] on the accelerometer,
     * [distance] on the proximity sensor), then its next check (3 s) runs.
     */
    private fun lie(z: Float, distance: Float) {
        // The service must already be running, or !! fails the test at this point.
        val service = ModuleDevice.service(FlipToShhhService::class.java)!!
        val deadline = System.currentTimeMillis() + 5000
        // The service may register its listener after the toggle returns, so this polls in real
        // time for up to 5 seconds. If no listener is there by then, the events below reach no one
        // and the test's assertion fails.
        while (!sensorManager.hasListener(service, accelerometer) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // By Android's axis convention, a phone lying screen up reads about +9.8 on z and screen
        // down about -9.8.
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, z)).build(), accelerometer)
        // In the tests below, distance 0 counts as covered and 5 as uncovered.
        sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(distance)).build(), proximity)
        // Moves the paused main looper's clock on 3 seconds and runs any tasks that fall due,
        // including the service's check.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
    }

    /** Whether the phone vibrated, as the service's vibrator tells. */
    private fun vibrated() =
        shadowOf(ModuleDevice.service(FlipToShhhService::class.java)!!.getSystemService(android.os.Vibrator::class.java)).milliseconds > 0

    private fun foregroundTitle(): String? = ModuleDevice.service(FlipToShhhService::class.java)?.let {
        // Null while the service is not running or has not gone to the foreground.
        shadowOf(it).lastForegroundNotification?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    }

    @Test
    fun faceDownTurnsDoNotDisturbOnAndFaceUpOff() {
        // Do Not Disturb access is granted first, so the service may change the interruption
        // filter.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true)
        val activity = ModuleDevice.open(module).get()
        ModuleDevice.toggleStatus(activity)
        assertEquals("Flip to shhh is active", foregroundTitle())
        // The service holds a wake lock while it is active.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Vibration is off by default, and this card turns it on.
        click(activity, R.id.modulefliptoshhh_CardText_vibrate_card)
        assertTrue(host.stjin.cometin_fliptoshhh.prefs.ModulePrefs(app).vibrate)

        lie(-9.8f, 0f)
        // Face down with the sensor covered selects alarms only.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notificationManager.currentInterruptionFilter)
        assertTrue(vibrated())

        lie(9.8f, 5f)
        // Face up and uncovered returns the filter to all.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.currentInterruptionFilter)

        // Switched off from the screen: the service stops and lets go of the sensors and the CPU.
        val service = ModuleDevice.service(FlipToShhhService::class.java)!!
        // The second toggle turns the module off.
        ModuleDevice.toggleStatus(activity)
        assertNull(ModuleDevice.service(FlipToShhhService::class.java))
        // No sensor listener of the stopped service remains.
        assertFalse(sensorManager.hasListener(service))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun smartDetectionAlsoNeedsProximityCoveredSimpleDoesNot() {
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true)
        val activity = ModuleDevice.open(module).get()
        ModuleDevice.toggleStatus(activity)
        // Smart detection is the default choice.
        assertTrue(activity.findViewById<com.google.android.material.chip.Chip>(R.id.module_detectionmethod_chip_smart).isChecked)

        // Face down on a table, nothing covering the sensor.
        lie(-9.8f, 5f)
        // Under smart detection, face down alone is not enough: with the proximity sensor
        // uncovered, the filter stays at all.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, notificationManager.currentInterruptionFilter)

        click(activity, R.id.module_detectionmethod_chip_simple)
        lie(-9.8f, 5f)
        // Simple detection acts on the accelerometer alone.
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, notificationManager.currentInterruptionFilter)
        // Vibrating is off by default.
        assertFalse(vibrated())
    }

    @Test
    fun withoutAccessTileEnablesAndAsksForItThenStopActionEnds() {
        // The tile is created but is not set listening.
        val tile = Robolectric.buildService(QuickSettingsTileService::class.java).create().get()
        tile.onClick()
        ModuleDevice.settle()
        // Without access the tile still shows active, yet the service does not start; a
        // notification asks for access instead.
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertNull(ModuleDevice.service(FlipToShhhService::class.java))
        // single() also checks that no other notification was posted.
        val ask = shadowOf(notificationManager).allNotifications.single()
        assertEquals("Do not disturb access required", ask.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Tapping the notification opens the system page for Do Not Disturb access.
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(ask.contentIntent).savedIntent.action)

        val screen = ModuleDevice.open(module)
        // The warning card's link opens the permissions dialog, whose positive button leads to the
        // same settings page.
        click(screen.get(), host.stjin.cometin.R.id.module_warning_card_sub)
        (AppHost.shownDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle(1)
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Access given on that screen and back; the module is started again as at boot, and its
        // notification's stop ends it.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(true)
        // Pausing and resuming makes the screen check access again and hide the warning.
        screen.pause().resume()
        AppHost.idle(1)
        assertEquals(View.GONE, screen.get().findViewById<View>(R.id.module_warning_card_include).visibility)
        // Starts the module as boot does; with access granted, the service now runs.
        host.stjin.cometin._BOOT.BootHelper(app).startBootReceiver(module)
        ModuleDevice.settle()
        val running = ModuleDevice.service(FlipToShhhService::class.java)!!
        // The foreground notification's only action stops the service and switches the module off.
        shadowOf(running).lastForegroundNotification.actions.single().actionIntent.send()
        ModuleDevice.settle()
        assertNull(ModuleDevice.service(FlipToShhhService::class.java))
        assertFalse(ModuleManager.getModuleStatus(app, module))
        // onStartListening reads the module status again, so the tile now shows inactive.
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }
}
