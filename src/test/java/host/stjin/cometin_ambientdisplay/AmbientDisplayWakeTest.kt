/*
 * Drives the ambient display module under Robolectric through each path that wakes it: a
 * notification posted while the screen is off, proximity and accelerometer readings, and a
 * screen-off broadcast with always-on enabled. The tests also check what the opened display shows
 * and does. Each test writes ModulePrefs first, then starts the module through BootHelper and lets
 * Device run the services it asked for. Notifications reach the module through a direct call on
 * the NotificationListener instance Device created, and started activities are read back from the
 * shadow application's queue.
 */
package host.stjin.cometin_ambientdisplay

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import host.stjin.cometin.AppHost
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin_ambientdisplay.ambientdisplay.AmbientDisplayActivity
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs
import host.stjin.cometin_ambientdisplay.service.NotificationListener
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.TimeUnit

/** What wakes the ambient display (screen off, a wave, a lift, a notification) and what it shows. */
@RunWith(RobolectricTestRunner::class)
class AmbientDisplayWakeTest {
    /**
     * A new one for each test; it holds the application, the screen state and the service
     * instances the module started.
     */
    private lateinit var device: Device
    /**
     * Built on the same application as the module, so switches set here are the ones the services
     * and the display read.
     */
    private lateinit var prefs: ModulePrefs

    @Before
    fun setUp() {
        AppHost.prepare()
        // The active flag is static and outlives a test: the second test sets it by opening the
        // display. Resetting it here keeps the tests independent.
        AmbientDisplayActivity.AmbientDisplayActive.active = false
        device = Device()
        prefs = ModulePrefs(device.app)
        // With no arguments, notification access, overlay and write-settings are all granted, so
        // the tests reach the wake logic itself.
        device.grant()
        // Gives the posting package the label "Chat", which the first test expects to see on the
        // display next to the message.
        device.installApp("com.example.chat", "Chat")
    }

    /** The module switched on as at boot, with its services running. */
    private fun startModule() {
        // The services the module requests are only queued until runServices creates them, and
        // post needs the NotificationListener instance that step creates.
        BootHelper(device.app).startBootReceiver("cometin_ambientdisplay")
        device.runServices()
    }

    /**
     * Defaults describe a normal, dismissable chat message; each argument changes one property
     * that the third test expects to stop a wake.
     */
    private fun post(text: String, ongoing: Boolean = false, priority: Int = Notification.PRIORITY_DEFAULT, pkg: String = "com.example.chat") {
        // The display should fire this content intent when the notification is tapped, and the
        // first test checks for its action.
        val open = PendingIntent.getActivity(device.app, 0, Intent("com.example.chat.OPEN"), PendingIntent.FLAG_IMMUTABLE)
        // setPriority and the PRIORITY constants are deprecated; the suppression covers the whole
        // builder chain.
        @Suppress("DEPRECATION")
        val notification = Notification.Builder(device.app, "chat").setContentText(text).setOngoing(ongoing)
            .setPriority(priority).setSmallIcon(android.R.drawable.sym_def_app_icon).setContentIntent(open).build()
        // The id (1) and package here are what the removal in the second test matches on; the post
        // time is 1000.
        val sbn = StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, notification, Process.myUserHandle(), null, 1_000L)
        // The !! throws unless the listener service is running, so startModule must come before
        // any post.
        device.service(NotificationListener::class.java)!!.onNotificationPosted(sbn)
        AppHost.idle()
    }

    /**
     * Pulls started activities off the queue until an AmbientDisplayActivity start turns up, or
     * returns null when the queue is empty. Other starts read on the way are consumed.
     */
    private fun startedDisplay(): Intent? = generateSequence { shadowOf(device.app).nextStartedActivity }
        .firstOrNull { it.component?.className == AmbientDisplayActivity::class.java.name }

    /**
     * Sends each value as its own reading from the default sensor of that type, idling between
     * readings so each is handled before the next.
     */
    private fun sense(type: Int, vararg values: Float) {
        val sm = device.app.getSystemService(SensorManager::class.java)
        for (v in values) {
            // Proximity carries its value in values[0], the accelerometer on the y axis in
            // values[1]. For example, proximity 2.9 becomes [2.9, 2.9, 0] and accelerometer 7
            // becomes [0, 7, 0].
            val event = SensorEventBuilder.newBuilder().setSensor(sm.getDefaultSensor(type)).setValues(floatArrayOf(0f, v, 0f).also { it[if (type == Sensor.TYPE_PROXIMITY) 0 else 1] = v }).build()
            // getDefaultSensor only finds sensors added through addSensor, which only the fourth
            // test does.
            shadowOf(sm).sendSensorEventToListeners(event, sm.getDefaultSensor(type))
            AppHost.idle(2)
        }
    }

    @Test
    fun notificationWhileScreenIsOffOpensTheDisplayWhichShowsAndOpensIt() {
        prefs.wakeForNewNotification = true
        startModule()
        // The screen must be off for a post to wake the display; the third test shows that a post
        // with the screen on opens nothing.
        device.screen(false)
        post("Lunch at 1?")
        // The module passes the notification's text to the display as the "tickertext" extra.
        val intent = startedDisplay()!!
        assertEquals("Lunch at 1?", intent.getStringExtra("tickertext"))

        // The display is built from the captured intent itself, so it gets exactly the extras the
        // module sent.
        val display = Robolectric.buildActivity(AmbientDisplayActivity::class.java, intent).setup().get()
        AppHost.idle()
        // "Chat" is the label given to the posting package by installApp in setUp.
        val texts = AppHost.texts(display.findViewById(R.id.ambientdisplay_notification_RL))
        assertTrue(texts.toString(), texts.containsAll(listOf("Chat", "Lunch at 1?")))
        display.findViewById<View>(R.id.ambientdisplay_notification_RL).performClick()
        // Tapping the notification should fire its content intent and finish the display.
        assertEquals("com.example.chat.OPEN", shadowOf(device.app).nextStartedActivity.action)
        assertTrue(display.isFinishing)
    }

    @Test
    fun shownDisplayTakesNewNotificationsAndDropsRemovedOnes() {
        prefs.AODEnabled = true
        prefs.showPreviousNotificationGallery = true
        startModule()
        // showNotification false with KeepScreenOn true opens the display as always-on with no
        // notification, so the notification area starts hidden.
        val controller = Robolectric.buildActivity(AmbientDisplayActivity::class.java,
            Intent(device.app, AmbientDisplayActivity::class.java).putExtra("showNotification", false).putExtra("KeepScreenOn", true)).setup()
        val display = controller.get()
        assertTrue(AmbientDisplayActivity.AmbientDisplayActive.isActive())
        assertEquals(View.GONE, display.findViewById<View>(R.id.ambientdisplay_notification_RL).visibility)

        post("Are you there?")
        // While the display is active, a new notification goes into the open display instead of
        // starting another one.
        assertNull(startedDisplay())
        assertEquals("Are you there?", display.findViewById<TextView>(R.id.ambient_tickertext).text.toString())
        // One icon in the gallery for the one posting app.
        assertEquals(1, display.findViewById<LinearLayout>(R.id.ambientdisplay_app_icon_gallery).childCount)

        // Only the package and id match the posted notification; the Notification object itself is
        // empty.
        val sbn = StatusBarNotification("com.example.chat", "com.example.chat", 1, null, 0, 0, Notification(), Process.myUserHandle(), null, 0)
        device.service(NotificationListener::class.java)!!.onNotificationRemoved(sbn)
        AppHost.idle()
        assertEquals(View.GONE, display.findViewById<View>(R.id.ambientdisplay_notification_RL).visibility)
        // After the removal, the notification area hides again and the gallery is empty.
        assertEquals(0, display.findViewById<LinearLayout>(R.id.ambientdisplay_app_icon_gallery).childCount)

        // A single tap (the designer's default: close the display) ends it.
        val root = display.findViewById<View>(R.id.ambientdisplay_root)
        // A down and an up 50 ms apart at the same point make one tap. Idling the main looper for
        // a second lets any delayed handling of it run.
        val t = SystemClock.uptimeMillis()
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100f, 100f, 0))
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(display.isFinishing)
        // The active flag is checked only after the activity has been paused, stopped and
        // destroyed.
        controller.pause().stop().destroy()
        assertTrue(!AmbientDisplayActivity.AmbientDisplayActive.isActive())
    }

    @Test
    fun notificationsThatMustNotWakeTheDisplay() {
        prefs.wakeForNewNotification = true
        prefs.blacklistedApps = setOf("com.example.muted")
        startModule()
        device.screen(false)
        // The five posts each carry one condition that must not wake the display: ongoing, low
        // priority, a blacklisted package, this suite's own package, and Do Not Disturb.
        post("ongoing", ongoing = true)
        post("low", priority = Notification.PRIORITY_LOW)
        post("muted", pkg = "com.example.muted")
        post("own", pkg = "host.stjin.cometin")
        // zen_mode 1 turns Do Not Disturb on for the next post; it is set back to 0 before the
        // final wake.
        Settings.Global.putInt(device.app.contentResolver, "zen_mode", 1)
        post("do not disturb")
        // One check covers all five posts, because startedDisplay reads through the whole queue.
        assertNull(startedDisplay())

        Settings.Global.putInt(device.app.contentResolver, "zen_mode", 0)
        device.screen(true)
        post("screen on")
        assertNull(startedDisplay())
        device.screen(false)
        post("wakes")
        // Once the screen is off and Do Not Disturb is cleared, an ordinary post wakes the display
        // again.
        assertEquals("wakes", startedDisplay()!!.getStringExtra("tickertext"))
    }

    @Test
    fun aWaveOrALiftWakesTheDisplayWhileTheScreenIsOff() {
        val sm = shadowOf(device.app.getSystemService(SensorManager::class.java))
        // The sensors are added before the module starts, so its services can find them.
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY))
        sm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        prefs.waveToWake = true
        prefs.wakeOnLift = true
        startModule()
        device.screen(false)
        // Marking the screen off does not send the broadcast. The module reacts to
        // ACTION_SCREEN_OFF by asking for one service action per enabled gesture, wave first and
        // then lift.
        device.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        AppHost.idle()
        assertEquals(listOf("start_wtw", "start_wol"), device.runServices().map { it.action })

        // The test expects readings of 5 and 3 to open nothing, and 2.9 to open the display.
        sense(Sensor.TYPE_PROXIMITY, 5f, 3f)
        assertNull(startedDisplay())
        sense(Sensor.TYPE_PROXIMITY, 2.9f)
        assertTrue(startedDisplay() != null)
        // A wave stops only the wave service; the lift service keeps running.
        assertEquals(listOf("stop_wtw"), device.runServices().map { it.action })

        // A slow tilt only moves the baseline; a jump of more than 2 above it is a lift.
        sense(Sensor.TYPE_ACCELEROMETER, 1f, 2.9f, 4.8f)
        // Steps of 1.9 (1 to 2.9 to 4.8) stay within the limit, so nothing opens. 7 is then 2.2
        // above 4.8 and opens the display.
        assertNull(startedDisplay())
        sense(Sensor.TYPE_ACCELEROMETER, 7f)
        assertTrue(startedDisplay() != null)

        // Clears the requests left from the lift wake, so the next call reports only what
        // screen-on asks for.
        device.runServices()
        device.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        AppHost.idle()
        // Screen-on stops both gesture services.
        assertEquals(listOf("stop_wtw", "stop_wol"), device.runServices().map { it.action })
    }

    @Test
    fun alwaysOnGoesBeforeTheGesturesAtScreenOff() {
        prefs.AODEnabled = true
        prefs.waveToWake = true
        startModule()
        device.screen(false)
        device.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        AppHost.idle()
        // KeepScreenOn true is what marks the always-on start.
        assertTrue(startedDisplay()!!.getBooleanExtra("KeepScreenOn", false))
        // With always-on enabled, screen-off starts no gesture service, even though waveToWake is
        // on.
        assertEquals(emptyList<String?>(), device.runServices().map { it.action })

        // With the module switched off, screen-off no longer opens anything.
        ModuleManager.setModuleStatus(device.app, "cometin_ambientdisplay", false)
        device.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        AppHost.idle()
        assertNull(startedDisplay())
    }
}
