/*
 * Tests the heads-up module, whose notification listener suppresses pop-ups for apps that are not
 * on the user's exclusion list. Without secure settings, it takes another app's notification down
 * and posts a copy grouped under the original package. With secure settings, it leaves
 * notifications in place and sets the global heads_up_notifications_enabled value according to the
 * app that posted last. post() stands in for the system by adding a notification to the listener's
 * shadow and calling onNotificationPosted. inShade() and copies() then show what the listener
 * removed and what it posted again.
 */
package host.stjin.cometin_headsup

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import host.stjin.cometin.AppHost
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.settings.SettingsManager
import host.stjin.cometin_betterrotation.ModuleDevice
import host.stjin.cometin_headsup.service.NotificationListener
import host.stjin.cometin_headsup.service.QuickSettingsTileService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeadsUpTest {
    private val app get() = ModuleDevice.app
    private val module = "cometin_headsup"
    /**
     * Getter over the app's own notification manager. The module's copies appear here, while
     * notifications from post() live only in the listener's shadow.
     */
    private val shade get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        AppHost.prepare()
        ModuleDevice.reset()
        // The device's own value: heads-up notifications are on.
        Settings.Global.putInt(app.contentResolver, "heads_up_notifications_enabled", 1)
        // Two launcher apps are registered with labels, so the exclusion dialog can list Chat and
        // Mail by name.
        for ((pkg, label) in listOf("com.example.chat" to "Chat", "com.example.mail" to "Mail")) {
            val component = ComponentName(pkg, "$pkg.Main")
            val spm = shadowOf(app.packageManager)
            // addActivityIfNotPresent returns the activity info, which is given a label and stored
            // again.
            spm.addOrUpdateActivity(spm.addActivityIfNotPresent(component).apply { nonLocalizedLabel = label })
            // The MAIN/LAUNCHER filter is what makes the activity count as a launcher app.
            spm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    @After
    fun tearDown() = ModuleDevice.stopAll()

    /** The user gives the app notification access in the system settings. */
    private fun grantAccess() = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        ComponentName(app, NotificationListener::class.java).flattenToString())

    /**
     * getInt without a default throws if the setting is missing, and setUp writes it first.
     */
    private fun headsUp() = Settings.Global.getInt(app.contentResolver, "heads_up_notifications_enabled")

    /** Another app posts a notification; the system adds it to the shade and tells the listener. Returns its key. */
    private fun post(pkg: String, title: String, ongoing: Boolean = false): String {
        // The listener must already be running.
        val listener = ModuleDevice.service(NotificationListener::class.java)!!
        val notification = NotificationCompat.Builder(app, "any").setContentTitle(title).setContentText("$title text")
            .setOngoing(ongoing).setContentIntent(PendingIntent.getActivity(app, 7, Intent("open.$pkg"), 0)).build()
        // The shadow returns the new notification's key, which is then used to find the matching
        // StatusBarNotification to hand to onNotificationPosted.
        val key = shadowOf(listener).addActiveNotification(pkg, 1, notification)
        listener.onNotificationPosted(listener.activeNotifications.first { it.key == key })
        // Lets the listener's reaction run before the caller checks.
        AppHost.idle(1)
        return key
    }

    /**
     * Turns false once the listener has cancelled the notification.
     */
    private fun inShade(key: String) = ModuleDevice.service(NotificationListener::class.java)!!.activeNotifications.any { it.key == key }

    /**
     * Only the copies are expected to carry a group, so filtering on it leaves out notifications
     * posted without one.
     */
    private fun copies(): List<Notification> = shade.allNotifications.filter { it.group != null }

    @Test
    fun screenExcludesChosenAppsAndListenerHidesPopupsOfTheOthers() {
        val screen = ModuleDevice.open(module)
        val activity = screen.get()
        // Without notification access the warning card is shown. Its link and the dialog's
        // positive button open the listener settings page.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.module_warning_card_include).visibility)
        activity.findViewById<View>(host.stjin.cometin.R.id.module_warning_card_sub).performClick()
        (AppHost.shownDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle(1)
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // Granting access and then pausing and resuming the screen makes it hide the card.
        grantAccess()
        screen.pause().resume()
        AppHost.idle(1)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.module_warning_card_include).visibility)

        ModuleDevice.toggleStatus(activity)
        assertTrue(ModuleManager.getModuleStatus(app, module))
        activity.findViewById<View>(R.id.module_notification_headsup_exclude_app_button).performClick()
        AppHost.idle(1)
        val dialog = AppHost.shownDialog() as AlertDialog
        val list = dialog.listView
        // Rows are found by label, so the test does not depend on row order.
        val row = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Chat" }
        // performItemClick with a freshly built row view ticks the item as a tap would.
        list.performItemClick(list.adapter.getView(row, null, list), row, row.toLong())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle(1)
        // The dialog's choice is saved as a set of package names under excluded_apps in the
        // module's own preferences file.
        assertEquals(setOf("com.example.chat"), app.getSharedPreferences(module, Context.MODE_PRIVATE).getStringSet("excluded_apps", null))

        // The excluded app keeps its popup; the other's is taken down and shown again silently.
        val chat = post("com.example.chat", "Hi")
        // The excluded app's notification stays, and no copy is made.
        assertTrue(inShade(chat))
        assertTrue(copies().isEmpty())
        val mail = post("com.example.mail", "New mail")
        // The other app's notification is removed, and exactly one copy is posted with the same
        // title, text and tap target, grouped under the sender's package.
        assertFalse(inShade(mail))
        val copy = copies().single()
        assertEquals("New mail", copy.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("New mail text", copy.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("com.example.mail", copy.group)
        // The copy keeps the action of the "open." intent built in post().
        assertEquals("open.com.example.mail", shadowOf(copy.contentIntent).savedIntent.action)
    }

    @Test
    fun ongoingAndOwnNotificationsAreLeftAlone() {
        grantAccess()
        host.stjin.cometin._BOOT.BootHelper(app).setShouldBoot(module, true)
        // Delivers a boot broadcast straight to the receiver. The loop below sleeps and settles
        // ten times, about a second of real time, before the status is checked.
        host.stjin.cometin.Powermanager().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        repeat(10) { Thread.sleep(100); ModuleDevice.settle() }
        assertTrue(ModuleManager.getModuleStatus(app, module))

        // Ongoing notifications are left in the shade.
        assertTrue(inShade(post("com.example.music", "Playing", ongoing = true)))
        // Notifications posted by this app itself are left there too.
        assertTrue(inShade(post(app.packageName, "Cometin")))
        assertTrue(copies().isEmpty())
    }

    @Test
    fun withSecureSettingsTheListenerSwitchesHeadsUpPerApp() {
        grantAccess()
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS")
        SettingsManager(app).putSettingsBool("use_secure_settings", true)
        SettingsManager(app).putStringSet("use_secure_settings_modules_list", mutableSetOf(module))
        // Chat is excluded by writing the same preference the screen writes.
        app.getSharedPreferences(module, Context.MODE_PRIVATE).edit().putStringSet("excluded_apps", setOf("com.example.chat")).apply()

        val tile = Robolectric.buildService(QuickSettingsTileService::class.java).create().get()
        tile.onClick()
        ModuleDevice.settle()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        // With secure settings, turning the module on switches heads-up off globally.
        assertEquals(0, headsUp())

        // Nothing is taken down: the global switch follows the app that posted last.
        assertTrue(inShade(post("com.example.chat", "Hi")))
        // A notification from the excluded chat app turns heads-up on again, and one from mail
        // turns it off; both stay in the shade.
        assertEquals(1, headsUp())
        assertTrue(inShade(post("com.example.mail", "New mail")))
        assertEquals(0, headsUp())

        // The screen counts the module as running and offers no secure-settings announcement.
        val activity = ModuleDevice.open(module).get()
        // The screen keeps the module status on while the listener works through secure settings.
        assertTrue(ModuleManager.getModuleStatus(app, module))
        // AppHost.texts collects the screen's texts; the secure settings announcement is not among
        // them.
        assertFalse(AppHost.texts(activity.window.decorView).contains("Secure settings available"))

        tile.onClick()
        ModuleDevice.settle()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        // Turning the module off through the tile sets the global value back to 1, the device
        // value from setUp.
        assertEquals(1, headsUp())
    }
}
