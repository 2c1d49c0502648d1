/*
 * Checks the caffeine module, which holds a wake lock for a timed or unending period and can lock
 * the device when the time is up, through its settings screen, quick settings tile, notification
 * actions and boot. ServiceHost runs the services the app starts and stops, so
 * ServiceHost.settle() follows each action. pass() moves the main looper's clock on by whole
 * minutes, so timers run out with no real waiting. The wake lock is read from ShadowPowerManager's
 * latest one, and the timer's notification is found by its "Screen kept on" title. The screen-off
 * branch depends on the module's admin receiver being an active device admin.
 */
package host.stjin.cometin_caffeine

import host.stjin.cometin.ServiceHost
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.app.KeyguardManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Looper
import android.service.quicksettings.Tile
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import host.stjin.cometin.Powermanager
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin._parallel.receiver.BasicDeviceAdminReceiver
import host.stjin.cometin_caffeine.prefs.ModulePrefs
import host.stjin.cometin_caffeine.service.CaffeineTileService
import host.stjin.cometin_caffeine.service.TimerService
import host.stjin.cometin.AppHost
import host.stjin.cometin.R as A
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.ModuleActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CaffeineTest {
    /**
     * Robolectric gives each test a new application, so taking it when the test object is made is
     * enough.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the NotificationManager shadow is fetched again on each use.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Before
    fun setUp() {
        ServiceHost.prepare()
    }

    private fun openScreen(): ModuleActivity {
        val intent = Intent(app, ModuleActivity::class.java).putExtra("module", "cometin_caffeine")
        val activity = Robolectric.buildActivity(ModuleActivity::class.java, intent).setup().get()
        AppHost.idle()
        return activity
    }

    private fun foregroundTitle(): String? =
        notifications.allNotifications.firstOrNull { it.extras.getString("android.title")?.startsWith("Screen kept on") == true }
            ?.extras?.getString("android.title")

    @Test
    fun toolbarSwitchesCaffeineOnAndOff() {
        val activity = openScreen()
        // The screen offers the turn-off-screen option before anything is switched on.
        assertTrue(AppHost.texts(activity.window.decorView).contains("Turn off the screen"))

        activity.findViewById<Toolbar>(A.id.fragment_module_toolbar_status).performClick()
        ServiceHost.settle()
        assertTrue(ModuleManager.getModuleStatus(app, "cometin_caffeine"))
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Switching on starts the first period, 5 minutes.
        assertEquals("Screen kept on: 5 min", foregroundTitle())

        activity.findViewById<Toolbar>(A.id.fragment_module_toolbar_status).performClick()
        ServiceHost.settle()
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_caffeine"))
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(null, foregroundTitle())
    }

    /**
     * The extra idle after settle lets the screen's own posted updates run.
     */
    private fun clickStatus(activity: ModuleActivity) {
        activity.findViewById<Toolbar>(A.id.fragment_module_toolbar_status).performClick()
        ServiceHost.settle()
        AppHost.idle(2)
    }

    private fun pass(minutes: Long) {
        // idleFor moves the main looper's clock on and runs everything due, so 4 minutes into a
        // 5-minute timer the title reads "1 min".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes))
        ServiceHost.settle()
    }

    /**
     * Registers the module's admin receiver as an active device admin, which lets the screen-off
     * choice be saved at once.
     */
    private fun makeAdmin() = shadowOf(app.getSystemService(DevicePolicyManager::class.java))
        .setActiveAdmin(BasicDeviceAdminReceiver.getComponentName(app))

    @Test
    fun timerRunsOutAndTurnsTheScreenOffWhenChosen() {
        makeAdmin()
        val activity = openScreen()
        clickStatus(activity)
        // With admin active, tapping the card sets turnOffScreen straight away;
        // screenOffChoiceAsksForDeviceAdminFirst covers the case without admin.
        activity.findViewById<View>(R.id.module_caffeineScreenOffEnableCard).performClick()
        assertTrue(ModulePrefs(app).turnOffScreen)

        pass(4)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals("Screen kept on: 1 min", foregroundTitle())
        pass(1)
        // At the 5-minute mark the wake lock is released, the device is locked, the module is off
        // and TimerService has gone.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertTrue(app.getSystemService(KeyguardManager::class.java).isKeyguardLocked)
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_caffeine"))
        assertEquals(null, ServiceHost.get(TimerService::class.java))
    }

    @Test
    fun tileCyclesThroughTheModesThenStops() {
        val tile = Robolectric.setupService(CaffeineTileService::class.java)
        // TimerService is created directly, and its binder is returned for any bind to that
        // intent, so the tile's bindService connects to this instance.
        val timer = ServiceHost.create(TimerService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, TimerService::class.java), ComponentName(app, TimerService::class.java), timer.onBind(null))
        tile.onTileAdded()
        AppHost.idle(2)
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        // Five clicks step through 5, 10, 30 and 60 minutes and then the unending mode; the sixth
        // click stops caffeine and the label goes back to "Caffeine".
        val labels = (1..5).map {
            tile.onClick()
            ServiceHost.settle()
            tile.qsTile.label.toString()
        }
        assertEquals(listOf("5 min", "10 min", "30 min", "60 min", "∞"), labels)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)

        tile.onClick()
        ServiceHost.settle()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("Caffeine", tile.qsTile.label.toString())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_caffeine"))
    }

    @Test
    fun notificationExtendsAndStops() {
        BootHelper(app).startBootReceiver("cometin_caffeine")
        ServiceHost.settle()
        // The first notification with actions has them keyed by title, so their PendingIntents can
        // be sent by label.
        val actions = notifications.allNotifications.first { it.actions != null }.actions.associateBy { it.title.toString() }
        actions.getValue("Extend").actionIntent.send()
        ServiceHost.settle()
        // Extend moves the 5-minute period on to 10 minutes, the tile's next step.
        assertEquals("Screen kept on: 10 min", foregroundTitle())

        actions.getValue("Stop").actionIntent.send()
        ServiceHost.settle()
        assertEquals(null, foregroundTitle())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_caffeine"))
    }

    @Test
    fun bootStartsCaffeineOnlyWhenSetToBoot() {
        BootHelper(app).setShouldBoot("cometin_caffeine", true)
        // The broadcast is aimed at Powermanager explicitly, so it reaches the receiver that
        // handles boot.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, Powermanager::class.java))
        AppHost.idle()
        ServiceHost.settle()
        assertTrue(ServiceHost.get(TimerService::class.java) != null)
        assertEquals("Screen kept on: 5 min", foregroundTitle())

        BootHelper(app).setShouldBoot("cometin_caffeine", false)
        // The same broadcast with boot turned off stops TimerService and switches the module off.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app, Powermanager::class.java))
        AppHost.idle()
        ServiceHost.settle()
        assertEquals(null, ServiceHost.get(TimerService::class.java))
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_caffeine"))
    }

    // Rules and branches

    @Test
    fun timeUpWithoutDeviceAdminPostsTheAdminNotificationInsteadOfLocking() {
        // The screen-off choice is set but no device admin is active.
        ModulePrefs(app).turnOffScreen = true
        BootHelper(app).startBootReceiver("cometin_caffeine")
        ServiceHost.settle()
        pass(5)
        // When time is up without admin, the device is not locked; a "Device admin required"
        // notification is posted under the caffeine admin id instead.
        assertFalse(app.getSystemService(KeyguardManager::class.java).isKeyguardLocked)
        val id = app.resources.getInteger(A.integer.ID_notification_device_admin_required_caffeine)
        assertEquals("Device admin required", notifications.getNotification(id).extras.getString("android.title"))
    }

    @Test
    fun screenOffChoiceAsksForDeviceAdminFirst() {
        val activity = openScreen()
        clickStatus(activity)
        activity.findViewById<View>(R.id.module_caffeineScreenOffEnableCard).performClick()
        // Without admin the choice is not saved; a dialog asks first, and its positive button
        // opens the system's device admin settings.
        assertFalse(ModulePrefs(app).turnOffScreen)
        AppHost.dialogWith("One more thing").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle(1)
        assertEquals("com.android.settings.DeviceAdminSettings", shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun moduleLeftOnWithoutItsTimerIsSwitchedOffWhenTheScreenOpens() {
        // The status is on but no TimerService runs; opening the screen switches the status off
        // and shows a "stopped unexpectedly" message.
        ModuleManager.setModuleStatus(app, "cometin_caffeine", true)
        val activity = openScreen()
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_caffeine"))
        assertTrue(AppHost.texts(activity.window.decorView).any { it.contains("stopped unexpectedly") })
    }

    @Test
    fun tileStartsNothingWhenTheModuleLimitIsReached() {
        // Five other modules are marked on in the PREF_modules preferences; with them on, a tile
        // click starts no TimerService and caffeine stays off.
        val modules = app.getSharedPreferences(app.getString(A.string.PREF_modules), Context.MODE_PRIVATE).edit()
        listOf("cometin_ambientdisplay", "cometin_applock", "cometin_betterrotation", "cometin_fliptoshhh", "cometin_headsup")
            .forEach { modules.putBoolean(it, true) }
        modules.commit()
        val tile = Robolectric.setupService(CaffeineTileService::class.java)
        tile.onClick()
        ServiceHost.settle()
        assertEquals(null, ServiceHost.get(TimerService::class.java))
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_caffeine"))
    }
}
