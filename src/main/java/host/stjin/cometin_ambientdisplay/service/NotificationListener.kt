/*
 * Watches notifications posted and removed on the device and feeds them to the ambient display.
 * When the module is enabled, notifications from host.stjin.cometin and blacklisted packages are
 * dropped. Others go to AmbientDisplayActivity by local broadcast if it is already active;
 * otherwise they can launch it while the screen is off. The content intent of each forwarded or
 * launched notification is kept in GlobalVars.latestintent. A registered receiver answers a "list"
 * command, and every post or removal is also broadcast as a text event on the same action.
 */
package host.stjin.cometin_ambientdisplay.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_ambientdisplay.ambientdisplay.AmbientDisplayActivity
import host.stjin.cometin_ambientdisplay.prefs.ModulePrefs

@SuppressLint("OverrideAbstract")
class NotificationListener : NotificationListenerService() {

    object GlobalVars {
        /**
         * Overwritten on every forward or launch, so it holds only the latest notification's
         * content intent, or null if that notification had none.
         */
        var latestintent: PendingIntent? = null
    }

    private lateinit var notificationServiceReceiver: NotificationListenerReceiver
    /**
     * Assigned only in onCreate; both notification callbacks read it, so a callback arriving
     * before onCreate would throw UninitializedPropertyAccessException.
     */
    private lateinit var currentModulePreferences: ModulePrefs

    override fun onCreate() {
        super.onCreate()
        setPrefs(applicationContext)

        notificationServiceReceiver = NotificationListenerReceiver()
        val filter = IntentFilter()
        filter.addAction("host.stjin.cometin_ambientdisplay.NOTIFICATION_LISTENER_SERVICE")
        // The service's own event broadcasts use this same action and package, so this receiver
        // gets them too; they carry no "command" extra and are ignored.
        registerReceiver(notificationServiceReceiver, filter)
    }

    inner class NotificationListenerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val command = intent.getStringExtra("command")
            // Any other or missing command does nothing.
            if (command == "list") { // list all active notifications
                val headerIntent = Intent("host.stjin.cometin_ambientdisplay.NOTIFICATION_LISTENER_SERVICE")
                headerIntent.setPackage(this@NotificationListener.packageName)
                headerIntent.putExtra("notification_event", "=====================")
                this@NotificationListener.sendBroadcast(headerIntent)
                // Entries are numbered from 1. With three active notifications, five broadcasts go
                // out: the header, "1 pkgA\n", "2 pkgB\n", "3 pkgC\n", then the footer.
                var i = 1
                for (notification in this@NotificationListener.activeNotifications) {
                    val entryIntent = Intent("host.stjin.cometin_ambientdisplay.NOTIFICATION_LISTENER_SERVICE")
                    entryIntent.setPackage(this@NotificationListener.packageName)
                    entryIntent.putExtra("notification_event", (i.toString() + " " + notification.packageName + "\n"))
                    this@NotificationListener.sendBroadcast(entryIntent)
                    i++
                }
                val footerIntent = Intent("host.stjin.cometin_ambientdisplay.NOTIFICATION_LISTENER_SERVICE")
                footerIntent.setPackage(this@NotificationListener.packageName)
                footerIntent.putExtra("notification_event", "===== Notification List ====")
                this@NotificationListener.sendBroadcast(footerIntent)
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // onDestroy is also called directly from onNotificationPosted when the module is disabled,
        // so it can run more than once. unregisterReceiver throws on an already-unregistered
        // receiver, which is logged instead of crashing.
        try {
            unregisterReceiver(notificationServiceReceiver)
        } catch (e: Exception) {
            Log.out(
                applicationContext,
                "NotificationListener;onDestroy()",
                "cometin_ambientdisplay",
                "Receiver notificationServiceReceiver is not registered:\n$e",
                false
            )
        }

    }


    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // The module status is re-read on every post, so disabling the module takes effect at the
        // next notification.
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_ambientdisplay")) {
            Log.out(applicationContext, "onNotificationPosted()", "cometin_ambientdisplay", "Received notification", show_notification = false)
            // Dont try to grab messages from CometIn
            if (sbn.packageName != "host.stjin.cometin") {

                // The !! throws a NullPointerException if the preferences return no blacklist set.
                val blacklistedApps: Set<String> = currentModulePreferences.blacklistedApps!!

                // AmbientDisplay is already open, so send the notification data to AmbientDisplay
                if (AmbientDisplayActivity.AmbientDisplayActive.isActive()) {

                    // Check if the package is not blacklisted
                    if (!blacklistedApps.contains(sbn.packageName)) {
                        // While the activity is active, no DND, ongoing or priority check applies;
                        // only the blacklist filters.
                        passNotificationToAmbientDisplayActivity(sbn)
                    }

                } else {
                    // AmbientDisplay is not active yet, so send the notification to AmbientDisplay and make it active
                    // Only do this when wakeForNewNotification is active and the package is not blacklisted
                    if (currentModulePreferences.wakeForNewNotification) {


                        var isDND = false
                        try {
                            // Any non-zero zen_mode counts as DND. A failed read leaves isDND
                            // false, so the notification can still wake the display.
                            isDND = Settings.Global.getInt(contentResolver, "zen_mode") != 0
                        } catch (e: Exception) {
                            Log.out(applicationContext, "onNotificationPosted()", "cometin_ambientdisplay", "Exception occured: $e", show_notification = false)
                        }

                        // Priority must be strictly above PRIORITY_LOW: DEFAULT, HIGH and MAX
                        // pass, while LOW and MIN are dropped.
                        if (!isDND
                            && !sbn.isOngoing
                            && sbn.notification.priority > Notification.PRIORITY_LOW
                            && !blacklistedApps.contains(sbn.packageName)
                        ) {
                            // Not in DND AND the notification is not ongoing, not low priority and not blacklisted
                            Log.out(applicationContext, "onNotificationPosted()", "cometin_ambientdisplay", "Showing notification", show_notification = false)
                            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                            val powerIsInteractive: Boolean = pm.isInteractive
                            // If the screen is on, the notification is neither shown nor stored.
                            if (!powerIsInteractive) {
                                val intent = Intent(this, AmbientDisplayActivity::class.java)
                                // CLEAR_TASK with NEW_TASK starts the activity in a fresh task,
                                // discarding any earlier instance.
                                intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                                // If "android.text" is missing, an empty string is sent.
                                intent.putExtra("tickertext", sbn.notification.extras.getCharSequence("android.text")?.toString() ?: "")
                                intent.putExtra("packagename", sbn.packageName)
                                intent.putExtra("posttime", sbn.postTime)
                                // Stored before startActivity, so the latest intent is already set
                                // when the activity starts.
                                GlobalVars.latestintent = sbn.notification.contentIntent
                                startActivity(intent)
                            }
                        }
                    }
                }
            }
        } else {
            // Disable service if module is disabled
            onDestroy()
        }

        // This runs whether or not the module is enabled, even right after onDestroy was called
        // above.
        val eventIntent = Intent("host.stjin.cometin_ambientdisplay.NOTIFICATION_LISTENER_SERVICE")
        eventIntent.setPackage(packageName)
        eventIntent.putExtra("notification_event", "onNotificationPosted :" + sbn.packageName + "\n")
        this.sendBroadcast(eventIntent)
    }


    /**
     * The extra keys here are camel-cased ("tickerText", "packageName"), unlike the keys
     * "tickertext" and "packagename" on the launch intent. A missing "android.text" becomes the
     * string "null" through toString.
     */
    private fun passNotificationToAmbientDisplayActivity(sbn: StatusBarNotification) {
        val localIntent = Intent("StatusBarNotification")
        localIntent.putExtra("tickerText", sbn.notification.extras.getCharSequence("android.text").toString())
        localIntent.putExtra("packageName", sbn.packageName)
        localIntent.putExtra("posttime", sbn.postTime)
        // The forward path updates the shared intent as well, so the activity's stored intent
        // follows the newest notification.
        GlobalVars.latestintent = sbn.notification.contentIntent
        // Send the intent to AmbientDisplayActivity
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(localIntent)
    }

    /**
     * The removal event is broadcast first, before the module check.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        val eventIntent = Intent("host.stjin.cometin_ambientdisplay.NOTIFICATION_LISTENER_SERVICE")
        eventIntent.setPackage(packageName)
        eventIntent.putExtra("notification_event", ("onNotificationRemoved :" + sbn.packageName + "\n"))
        this.sendBroadcast(eventIntent)

        val moduleEnabled: Boolean = ModuleManager.getModuleStatus(applicationContext, "cometin_ambientdisplay")
        if (moduleEnabled) {
            Log.out(applicationContext, "onNotificationPosted()", "cometin_ambientdisplay", "Received notification", show_notification = false)
            // As in onNotificationPosted, this throws if the blacklist is null.
            val blacklistedApps: Set<String> = currentModulePreferences.blacklistedApps!!

            // Removals are only forwarded to an active display; they never launch it.
            if (AmbientDisplayActivity.AmbientDisplayActive.isActive()) {
                // Check if package is blacklisted, AND return if true
                if (!blacklistedApps.contains(sbn.packageName)) {
                    passNotificationRemovalToAmbientDisplayActivity(sbn)
                }
            }
        }
    }

    private fun passNotificationRemovalToAmbientDisplayActivity(sbn: StatusBarNotification) {
        // Prepare the intent to communicate with AmbientDisplayActivity
        val localIntent = Intent("RemoveStatusBarNotification")
        // Only the package name is sent, so a receiver cannot tell which of several notifications
        // from one package was removed.
        localIntent.putExtra("packageName", sbn.packageName)
        // Send the intent to AmbientDisplayActivity
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(localIntent)
    }

    private fun setPrefs(context: Context) {
        // Builds a new ModulePrefs from the application context each time it is called; it is
        // called only from onCreate.
        currentModulePreferences = ModulePrefs(context)
    }

}
