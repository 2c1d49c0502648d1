/*
 * Tests that the sync module's notification listener sends posted notifications to the cloud
 * session of the linked device, and that it drops the ones it must not send. setUp installs two
 * launcher apps, links a device to get its uuid, grants listener access, switches the module on
 * and sets sync_notifications. Each test then binds the listener, posts StatusBarNotifications and
 * drains queued work with AppHost.idle(). It then reads what StandInServer stored under that uuid.
 * The failure test removes the server session, so the same send path ends in the error toast and
 * the shared error counter.
 */
package host.stjin.cometin_sync

import android.content.Context
import android.widget.Toast
import com.android.volley.NetworkDispatcher
import host.stjin.cometin.AppHost
import host.stjin.cometin.cache.CacheManager
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin_sync.network.NetworkHelper
import host.stjin.cometin_sync.ui.notes.NoteManagerActivity
import host.stjin.stubs.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 2: the listener sends each posted notification to the cloud, which stores it. */
@RunWith(RobolectricTestRunner::class)
class NotificationSyncTest {
    /**
     * A getter, so every access reads the application Robolectric made for the current test, not
     * one captured earlier.
     */
    private val app get() = SyncHost.app
    /**
     * lateinit because the uuid exists only once SyncHost.link() has run in setUp.
     */
    private lateinit var uuid: String

    @Before
    fun setUp() {
        // Runs before linking so that the keystore, the Wi-Fi network and the paid cloud flag are
        // in place for everything after it.
        SyncHost.prepare()
        // Installed with a launcher entry and the label "Chat", which the first test expects back
        // as notification_app for this package.
        SyncHost.installApp("org.example.chat", "Chat")
        SyncHost.installApp("org.example.music", "Music")
        uuid = SyncHost.link()
        SyncHost.grantNotificationAccess()
        // Both the module switch and the sync_notifications preference are set, so the second test
        // can show that the preference alone stops sending.
        ModuleManager.setModuleStatus(app, "cometin_sync", true)
        app.getSharedPreferences("cometin_sync", Context.MODE_PRIVATE).edit().putBoolean("sync_notifications", true).commit()
    }

    @Test
    fun postedNotificationIsStoredInTheCloud() {
        val listener = SyncHost.bindListener()
        listener.onNotificationPosted(SyncHost.posted("org.example.chat", "Ann", "See you at 8"))
        // Runs the queued network work so the request reaches the server before the assertion
        // reads it.
        AppHost.idle()
        assertEquals(listOf(mapOf("notification_title" to "Ann", "notification_content" to "See you at 8", "notification_app" to "Chat")),
            StandInServer.notifications(uuid))

        // The next send goes through the same request queue and starts no more network threads.
        val networkThreads = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        // Counted once the first send has already started the queue's dispatcher threads, so a
        // second queue would raise the count.
        val threadsAfterFirst = networkThreads()
        listener.onNotificationPosted(SyncHost.posted("org.example.chat", "Ann", "Make it 9"))
        AppHost.idle()
        assertEquals(2, StandInServer.notifications(uuid).size)
        assertEquals(threadsAfterFirst, networkThreads())
    }

    @Test
    fun excludedOngoingRepeatedOrSwitchedOffNotificationsAreNotSent() {
        // excluded_apps holds package names, not the labels the user sees.
        app.getSharedPreferences("cometin_sync", Context.MODE_PRIVATE).edit().putStringSet("excluded_apps", setOf("org.example.music")).commit()
        val listener = SyncHost.bindListener()
        listener.onNotificationPosted(SyncHost.posted("org.example.music", "Song", "Now playing"))
        listener.onNotificationPosted(SyncHost.posted("org.example.chat", "Upload", "50%", ongoing = true))
        listener.onNotificationPosted(SyncHost.posted("org.example.chat", "Ann", "Hi"))
        AppHost.idle()
        // The same text again, as when an app re-posts a notification.
        listener.onNotificationPosted(SyncHost.posted("org.example.chat", "Ann", "Hi"))
        AppHost.idle()
        // Of four posts only one arrives: music is excluded, the ongoing upload is skipped and the
        // second "Hi" repeats the first.
        assertEquals(listOf("Hi"), StandInServer.notifications(uuid).map { it["notification_content"] })
        // After the repeat, the cache still holds "Hi", the text of the one notification that was
        // sent.
        assertEquals("Hi", CacheManager(app).getCache("cometin_sync_last_notification_text"))

        // Only the preference changes; the listener stays bound and running.
        app.getSharedPreferences("cometin_sync", Context.MODE_PRIVATE).edit().putBoolean("sync_notifications", false).commit()
        listener.onNotificationPosted(SyncHost.posted("org.example.chat", "Bob", "Later"))
        AppHost.idle()
        // Still one stored notification, so "Later" was not sent.
        assertEquals(1, StandInServer.notifications(uuid).size)
    }

    @Test
    fun aDeviceTheCloudDoesNotKnowGetsTheFailureReply() {
        // The device keeps its uuid locally, but the server no longer has a session for it.
        StandInServer.sessions.remove(uuid)
        SyncHost.bindListener().onNotificationPosted(SyncHost.posted("org.example.chat", "Ann", "Hi"))
        AppHost.idle()
        assertEquals(app.getString(R.string.something_went_wrong_syncing_your_notification), ShadowToast.getTextOfLatestToast())
        // The notes failure below raises this to 2, so both failure paths count into the same
        // cache key.
        assertEquals(1, CacheManager(app).getCacheInt("cometin_cloud_error_count"))

        // The notes list of such a device: the failure is told and counted, and the list is told it finished.
        var finished = false
        NetworkHelper(app).getNotes(object : NetworkHelper.NoteNetworkActionCallback {
            override fun onFinishedGetting() { finished = true }
        })
        AppHost.idle()
        assertEquals(app.getString(R.string.something_went_wrong_loading_your_notes), ShadowToast.getTextOfLatestToast())
        assertEquals(2, CacheManager(app).getCacheInt("cometin_cloud_error_count"))
        // The callback fires on the failure path too.
        assertEquals(true, finished)
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
    }
}
