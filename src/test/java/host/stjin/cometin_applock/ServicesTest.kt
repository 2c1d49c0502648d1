/*
 * Checks the routes outside the settings screen that switch the applock module: its quick settings
 * tile, BootHelper's boot start, and the notifications posted when a requirement is missing. Each
 * test sets grants and a stored secret through Device and ModulePrefs, triggers one route, then
 * calls device.runServices(), so the requested service starts and stops happen before
 * ModuleManager's status and AppCheckServices' running state are checked. Notifications are looked
 * up through Robolectric's NotificationManager shadow, by ids read from the host app's integer
 * resources.
 */
package host.stjin.cometin_applock

import android.app.Notification
import android.app.NotificationManager
import android.provider.Settings
import android.service.quicksettings.Tile
import host.stjin.cometin.AppHost
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin_applock.prefs.ModulePrefs
import host.stjin.cometin_applock.service.AppCheckServices
import host.stjin.cometin_applock.service.QuickSettingsTileService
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

/** The tile, the start at boot and the notifications that say what is missing. */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * setUp grants nothing here; each test chooses its own grants.
     */
    private lateinit var device: Device

    @Before
    fun setUp() {
        AppHost.prepare()
        device = Device()
    }

    @After
    fun tearDown() = device.stopAll()

    /**
     * The same module key is passed to BootHelper in the tests below.
     */
    private fun on() = ModuleManager.getModuleStatus(device.app, "cometin_applock")
    private fun notifications() = shadowOf(device.app.getSystemService(NotificationManager::class.java))
    /**
     * Notification ids are integer resources, so the resource's value is read first; the result is
     * null when nothing was posted under that id.
     */
    private fun notification(id: Int): Notification? = notifications().getNotification(device.app.resources.getInteger(id))

    @Test
    fun tileSwitchesTheModuleOnAndOff() {
        device.grant()
        ModulePrefs(device.app).apply { setPassword("1234"); setIsSetup(true) }
        // The tile is only created, so onStartListening is called by hand to get its first state.
        val tile = Robolectric.buildService(QuickSettingsTileService::class.java).create().get()
        tile.onStartListening()
        // A stored secret with the module still off gives an inactive tile.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // Each click toggles the module; runServices after it lets AppCheckServices start or stop
        // before the checks.
        tile.onClick()
        device.runServices()
        assertTrue(on())
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertTrue(device.isRunning(AppCheckServices::class.java))

        tile.onClick()
        device.runServices()
        assertFalse(on())
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertFalse(device.isRunning(AppCheckServices::class.java))
    }

    @Test
    fun bootStartsTheLockWhenAskedToAndStopsItOtherwise() {
        device.grant()
        ModulePrefs(device.app).apply { setPassword("1234"); setIsSetup(true) }
        val boot = BootHelper(device.app)
        boot.setShouldBoot("cometin_applock", true)
        // setShouldBoot only stores the choice; bootModules acts on it, the idle runs posted work
        // and runServices the resulting service requests.
        boot.bootModules()
        AppHost.idle()
        device.runServices()
        assertTrue(on())
        assertTrue(device.isRunning(AppCheckServices::class.java))

        // With the boot choice turned off, the same bootModules call stops the module that was
        // running.
        boot.setShouldBoot("cometin_applock", false)
        boot.bootModules()
        AppHost.idle()
        device.runServices()
        assertFalse(on())
        assertFalse(device.isRunning(AppCheckServices::class.java))
    }

    @Test
    fun onlyTheFirstMissingRequirementIsNotifiedAndItsTapOpensTheSetting() {
        val boot = BootHelper(device.app)
        // With usage access and overlay both withheld, a single notification is posted for usage
        // access, and the lock does not run.
        device.grant(usageAccess = false, overlay = false)
        boot.startBootReceiver("cometin_applock")
        device.runServices()
        // !! makes the test fail at once if this notification was not posted.
        val usage = notification(host.stjin.cometin.R.integer.ID_notification_no_usage_stats_applock)!!
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(usage.contentIntent).savedIntent.action)
        assertEquals(1, notifications().size())
        assertFalse(device.isRunning(AppCheckServices::class.java))

        // Clearing makes the next size check count only what the next start posts.
        device.app.getSystemService(NotificationManager::class.java).cancelAll()
        // With usage access granted but overlay still withheld, the overlay notification is now
        // the only one.
        device.grant(usageAccess = true, overlay = false)
        boot.startBootReceiver("cometin_applock")
        device.runServices()
        val draw = notification(host.stjin.cometin.R.integer.ID_notification_draw_permissions_required_applock)!!
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(draw.contentIntent).savedIntent.action)
        assertEquals(1, notifications().size())

        // With both granted and a secret, nothing is notified and the lock runs.
        device.app.getSystemService(NotificationManager::class.java).cancelAll()
        device.grant()
        ModulePrefs(device.app).apply { setPassword("1234"); setIsSetup(true) }
        boot.startBootReceiver("cometin_applock")
        device.runServices()
        // With both grants and a stored secret, the not-configured notification is absent and
        // AppCheckServices runs.
        assertNull(notification(host.stjin.cometin.R.integer.ID_notification_applocker_not_configured))
        assertTrue(device.isRunning(AppCheckServices::class.java))
    }
}
