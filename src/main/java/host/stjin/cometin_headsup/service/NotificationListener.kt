/*
 * Notification listener that suppresses heads-up popups while the module is enabled, in one of two
 * ways. With secure settings permission and the special-permissions option set, it flips the
 * global heads-up setting on each posted notification: on for excluded apps and off for all
 * others. Otherwise it cancels each non-ongoing notification from a non-excluded app and reposts
 * the content silently through NotificationHelper. Postings handled while the module is enabled,
 * and all removals, are broadcast inside the app. A receiver registered in onCreate answers a list
 * command with the active notifications. Finding the module disabled tears the listener down
 * through onDestroy.
 */
package host.stjin.cometin_headsup.service

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin.utils.securesettings.GlobalPermissions
import host.stjin.cometin.utils.securesettings.hasWriteSecurePermissions
import host.stjin.cometin_headsup._BOOT.Services
import host.stjin.cometin_headsup.notifications.NotificationHelper
import host.stjin.cometin_headsup.prefs.ModulePrefs

class NotificationListener : NotificationListenerService() {
    /**
     * Answers a broadcast whose command extra is "list" with a run of broadcasts on the same
     * action: one separator line, one numbered line per active notification, then a closing line.
     * With three active notifications that makes five broadcasts, and the middle three read "1
     * <package>", "2 <package>" and "3 <package>". The intents it sends carry no command extra, so
     * this receiver, which listens on that same action, ignores them.
     */
    inner class NotificationListenerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra("command") == "list") {
                val sendIntent = Intent("host.stjin.cometin_headsup.NOTIFICATION_LISTENER_SERVICE")
                // setPackage limits delivery to this app's own receivers.
                sendIntent.setPackage(packageName)
                sendIntent.putExtra("notification_event", "=====================")
                sendBroadcast(sendIntent)
                var i = 1
                for (sbn in this@NotificationListener.activeNotifications) {
                    val sendIntent = Intent("host.stjin.cometin_headsup.NOTIFICATION_LISTENER_SERVICE")
                    sendIntent.setPackage(packageName)
                    sendIntent.putExtra(
                        "notification_event",
                        "$i ${sbn.packageName}\n"
                    )
                    sendBroadcast(sendIntent)
                    i++
                }
                val footerIntent = Intent("host.stjin.cometin_headsup.NOTIFICATION_LISTENER_SERVICE")
                footerIntent.setPackage(packageName)
                footerIntent.putExtra("notification_event", "===== Notification List ====")
                sendBroadcast(footerIntent)
            }
        }
    }

    //Shared Prefs
    private lateinit var currentModulePreferences: ModulePrefs
    /**
     * currentModulePreferences is lateinit and is set only here, so onNotificationPosted depends
     * on onCreate having run first.
     */
    private fun setPrefs(applicationContext: Context) {
        currentModulePreferences = ModulePrefs(applicationContext)
    }
    //Shared Prefs End

    private var notificationServiceReceiver: NotificationListenerReceiver? = null

    override fun onCreate() {
        super.onCreate()

        setPrefs(applicationContext)
        notificationServiceReceiver =
            NotificationListenerReceiver()
        val filter = IntentFilter()
        filter.addAction("host.stjin.cometin_headsup.NOTIFICATION_LISTENER_SERVICE")
        // Not exported, so only broadcasts from this app reach the receiver. The flag form exists
        // from API 26; ContextCompat.registerReceiver needs androidx.core 1.9, which this build's
        // AndroidX set can't link.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) registerReceiver(
            notificationServiceReceiver,
            filter,
            Context.RECEIVER_NOT_EXPORTED
        ) else registerReceiver(notificationServiceReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws if the receiver is not registered, for example when this
        // method already ran from onNotificationPosted. The exception is only logged, so the stop
        // steps below still run.
        try {
            unregisterReceiver(notificationServiceReceiver)
        } catch (e: Exception) {
            Log.out(
                applicationContext,
                "NotificationListener;onDestroy()",
                "cometin_headsup",
                "Receiver notificationServiceReceiver is not registered:\n$e",
                false
            )
        }

        // Records the module as disabled, stops this service if it is running, turns heads-up back
        // on and asks the tile to refresh.
        Services.stopAndDisableModule(applicationContext)

        stopSelf()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {

        // The status is read on every posting, so turning the module off elsewhere takes effect at
        // the next notification, which then ends the listener instead of being handled.
        if (ModuleManager.getModuleStatus(applicationContext, "cometin_headsup")) {

            Log.out(applicationContext, "onNotificationPosted()", "cometin_headsup", "received notification:\n$sbn", false)

            // The preference falls back to an empty set, so the non-null assertion holds before
            // any app has been excluded.
            val excludedApps = currentModulePreferences.getExcludedApps()!!
            var needToShowHeadsUp = true

            //If using secure settings, use these settings
            if (hasWriteSecurePermissions(applicationContext) && GlobalPermissions.getShouldUseSpecialPermissions(
                    applicationContext, "cometin_headsup"
                )
            ) {
                // This mode changes one global setting on every posting, so the most recent
                // notification decides the outcome. With excluded set {a}, a posting from a turns
                // heads-up on, and a later posting from b turns it off again. Notifications are
                // neither cancelled nor reposted in this mode.
                if (!excludedApps.contains(sbn.packageName)) {
                    Log.out(
                        applicationContext,
                        "onNotificationPosted()",
                        "cometin_headsup",
                        "current app: ${sbn.packageName} is NOT excluded. settings heads_up_notifications_enabled to 0 using secure settings",
                        false
                    )
                    //Disable heads-up
                    GlobalPermissions.setHeadsUpNotificationsEnabled(
                        applicationContext,
                        false,
                        "cometin_headsup"
                    )
                } else {
                    Log.out(
                        applicationContext,
                        "onNotificationPosted()",
                        "cometin_headsup",
                        "current app: ${sbn.packageName} is excluded. settings heads_up_notifications_enabled to 1 using secure settings",
                        false
                    )
                    //Enable heads-up
                    GlobalPermissions.setHeadsUpNotificationsEnabled(
                        applicationContext,
                        true,
                        "cometin_headsup"
                    )
                }
            } else {
                //Skip ongoing and self notifications (Don't want notifications from Ongoing Apps such as music players nor self notifications)
                if (!sbn.isOngoing && sbn.packageName != "host.stjin.cometin") {


                    Log.out(
                        applicationContext,
                        "onNotificationPosted()",
                        "cometin_headsup",
                        "printing excluded apps:\n${excludedApps}",
                        false
                    )
                    // Linear scan of the excluded set for the posting package. A match clears
                    // needToShowHeadsUp, which here means the notification is left untouched.
                    for (app in excludedApps) {
                        if (app == sbn.packageName) {
                            needToShowHeadsUp = false
                            break
                        }
                    }

                    if (needToShowHeadsUp) {
                        Log.out(
                            applicationContext,
                            "onNotificationPosted()",
                            "cometin_headsup",
                            "current app: ${sbn.packageName} is NOT excluded. Hiding notification...",
                            false
                        )

                        // The original is removed first and its content is reposted at minimum
                        // priority below, so the notification stays visible only as the quiet
                        // copy.
                        cancelNotification(sbn.key)


                        //Get the notification content
                        //Get the image (if exists)
                        var bmp: Bitmap? = null
                        // as? stops a non-Bitmap value under EXTRA_PICTURE from throwing; such a
                        // value is treated as no picture.
                        if (sbn.notification.extras.containsKey(Notification.EXTRA_PICTURE)) {
                            bmp =
                                sbn.notification.extras.get(Notification.EXTRA_PICTURE) as? Bitmap
                        }
                        //Get the title (if exists)
                        var title: String? = null
                        if (sbn.notification.extras.containsKey(Notification.EXTRA_TITLE)) {
                            // toString is used because title and text extras can hold styled
                            // CharSequence values; the styling is dropped.
                            title = sbn.notification.extras.get(Notification.EXTRA_TITLE).toString()
                        }
                        //Get the text (if exists)
                        var text: String? = null
                        if (sbn.notification.extras.containsKey(Notification.EXTRA_TEXT)) {
                            text = sbn.notification.extras.get(Notification.EXTRA_TEXT).toString()
                        }
                        //Get the big text (if exists)
                        var bigText: String? = null
                        if (sbn.notification.extras.containsKey(Notification.EXTRA_BIG_TEXT)) {
                            bigText = sbn.notification.extras.get(Notification.EXTRA_BIG_TEXT).toString()
                        }
                        //Get the notification intent (if exists)
                        var notificationIntent: PendingIntent? = null
                        // The original content intent is reused, so tapping the copy opens what
                        // the original would have opened.
                        if (sbn.notification.contentIntent != null) {
                            notificationIntent = sbn.notification.contentIntent
                        }

                        val notificationHelper = NotificationHelper(applicationContext)
                        notificationHelper.fireSilentBigNotification(
                            sbn.packageName,
                            title,
                            text,
                            bigText,
                            bmp,
                            notificationIntent
                        )
                    } else {
                        Log.out(
                            applicationContext,
                            "onNotificationPosted()",
                            "cometin_headsup",
                            "current app: ${sbn.packageName} is excluded. NOT hiding notification...",
                            false
                        )
                    }
                }
            }

            // Broadcast for every posting while the module is enabled, in both modes, including
            // excluded, ongoing and own-app notifications.
            val eventIntent = Intent("host.stjin.cometin_headsup.NOTIFICATION_LISTENER_SERVICE")
            eventIntent.setPackage(packageName)
            eventIntent.putExtra("notification_event", "onNotificationPosted :" + sbn.packageName + "\n")
            sendBroadcast(eventIntent)
        } else {
            //Skip this if the module is not enabled, and disable & destroy listener
            onDestroy()
        }
    }

    /**
     * Removals are reported whether or not the module is enabled, including those caused by
     * cancelNotification above.
     */
    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        val eventIntent = Intent("host.stjin.cometin_headsup.NOTIFICATION_LISTENER_SERVICE")
        eventIntent.setPackage(packageName)
        eventIntent.putExtra("notification_event", "onNotificationRemoved :" + sbn.packageName + "\n")
        sendBroadcast(eventIntent)
    }
}
