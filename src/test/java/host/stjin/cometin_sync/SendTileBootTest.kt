/*
 * Tests the sync module's share target, quick-settings tile and boot path against StandInServer.
 * setUp only prepares the host with the cloud purchase. Each test links a device itself, or leaves
 * it unlinked, so it can choose the host name and the module state. share() launches the share
 * activity with an ACTION_SEND text/plain intent. The tile tests drive the service's callbacks by
 * hand. The boot test broadcasts BOOT_COMPLETED and then runs the started services in order until
 * the sync receiver is reached.
 */
package host.stjin.cometin_sync

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.service.quicksettings.Tile
import host.stjin.cometin.AppHost
import host.stjin.cometin.R as A
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.cometin_cloud.CometinCloudPreferenceHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.store.BillingHelper
import host.stjin.cometin_sync.sendtopc.SendToPc
import host.stjin.cometin_sync.service.QuickSettingsTileService
import host.stjin.stubs.server.StandInServer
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
import org.robolectric.shadows.ShadowToast

/** Jobs 4 and 5: send to PC, the quick-settings tile, the boot service and the module's notifications. */
@RunWith(RobolectricTestRunner::class)
class SendTileBootTest {
    private val app get() = SyncHost.app
    /**
     * A getter, so it reads the NotificationManager of the current test's application.
     */
    private val nm get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun setUp() = SyncHost.prepare()

    /**
     * setup() takes the activity through its launch lifecycle with the share intent. The activity
     * is returned so tests can check isFinishing.
     */
    private fun share(text: String) = Robolectric.buildActivity(SendToPc::class.java,
        Intent(app, SendToPc::class.java).setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup().get()

    @Test
    fun sharedLinkAndTextAreSentToTheLinkedComputer() {
        // The host name "OFFICE-PC" reappears in the toast "Sent to OFFICE-PC".
        val uuid = SyncHost.link("OFFICE-PC")
        ModuleManager.setModuleStatus(app, "cometin_sync", true)
        val sharing = share("https://example.org/a")
        AppHost.idle()
        assertTrue(sharing.isFinishing)
        assertEquals("Sent to OFFICE-PC", ShadowToast.getTextOfLatestToast())
        // The ongoing "sharing with" notification is gone with the reply.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
        share("meeting at 10")
        AppHost.idle()
        // The URL is stored with share_type "1" and the plain text with "0", both as strings, in
        // the order they were sent.
        assertEquals(listOf(mapOf("share_content" to "https://example.org/a", "share_type" to "1"),
            mapOf("share_content" to "meeting at 10", "share_type" to "0")), StandInServer.shares(uuid))
    }

    @Test
    fun nothingIsSentWhileTheModuleIsOff() {
        // The module is never switched on in this test.
        val uuid = SyncHost.link()
        val activity = share("hello")
        AppHost.idle()
        assertEquals(app.getString(R.string.cometin_sync_module_not_started), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
        assertTrue(StandInServer.shares(uuid).isEmpty())
    }

    @Test
    fun withoutTheCloudPurchaseTheLinkIsDroppedAndNothingIsSent() {
        val uuid = SyncHost.link()
        ModuleManager.setModuleStatus(app, "cometin_sync", true)
        // The purchase is revoked after linking, so the device starts with a stored uuid.
        BillingHelper(app).setHasAccessToCometinCloud("test-token", false)
        // The activity is already finishing before queued work runs.
        assertTrue(share("hello").isFinishing)
        AppHost.idle()
        assertTrue(StandInServer.shares(uuid).isEmpty())
        // Besides nothing being sent, the stored uuid is cleared to an empty string and the module
        // is switched off.
        assertEquals("", CometinCloudPreferenceHelper(app).getUUID())
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_sync"))
    }

    @Test
    fun tileSwitchesTheModuleOnAndOff() {
        SyncHost.link("OFFICE-PC")
        // Only create() runs, so onStartListening and onClick are called by hand.
        val tile = Robolectric.buildService(QuickSettingsTileService::class.java).create().get()
        tile.onStartListening()
        // A link alone leaves the module off, so the tile starts inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        assertTrue(ModuleManager.getModuleStatus(app, "cometin_sync"))
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        // The subtitle is "Linked to " plus the host name while the module is on, and null once it
        // is off.
        assertEquals("Linked to OFFICE-PC", tile.qsTile.subtitle)
        tile.onClick()
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_sync"))
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertNull(tile.qsTile.subtitle)
    }

    @Test
    fun tileRefusesWithoutCloudLinkOrBeyondFiveModules() {
        val tile = Robolectric.buildService(QuickSettingsTileService::class.java).create().get()
        tile.onClick()
        // With no uuid stored, a click only shows the cloud toast.
        assertEquals(app.getString(A.string.cometin_cloud_not_configured), ShadowToast.getTextOfLatestToast())
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_sync"))

        SyncHost.link()
        // Five other modules are switched on, so the click on sync would make a sixth and is
        // refused.
        listOf("cometin_caffeine", "cometin_headsup", "cometin_immersive", "cometin_pocketmode", "cometin_fliptoshhh")
            .forEach { ModuleManager.setModuleStatus(app, it, true) }
        tile.onClick()
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_sync"))
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun atBootTheModuleStartsAndAsksForNotificationAccess() {
        SyncHost.link()
        // Marks this module to be started at boot.
        BootHelper(app).setShouldBoot("cometin_sync", true)
        // setPackage limits the broadcast to this app's receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        AppHost.idle()
        var started = SyncHost.runStartedService()
        // Other services may be queued first. The loop runs each in order and stops at the sync
        // receiver or when the queue is empty, and the !! below then fails the test.
        while (started != null && started.component!!.className != "host.stjin.cometin_sync._BOOT.ReceiverActivity") started = SyncHost.runStartedService()
        // The same "enable" action the toolbar switch sends.
        assertEquals("enable", started!!.action)
        assertTrue(ModuleManager.getModuleStatus(app, "cometin_sync"))
        // Access was never granted here, so booting posts the request notification under this id.
        val ask = shadowOf(nm).getNotification(app.resources.getInteger(A.integer.ID_notification_notification_access_permissions_required_sync))
        assertEquals(app.getString(R.string.notification_notification_access_permissions_required), ask.extras.getString("android.title"))
        // Tapping the notification opens the system's notification listener settings.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(ask.contentIntent).savedIntent.action)
    }
}
