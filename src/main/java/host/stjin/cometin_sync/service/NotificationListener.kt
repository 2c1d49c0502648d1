package host.stjin.cometin_sync.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.PowerManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import host.stjin.cometin.cache.CacheManager
import host.stjin.cometin.utils.NetworkTools
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_sync.network.NetworkHelper
import host.stjin.cometin_sync.prefs.ModulePrefs
import host.stjin.cometin_sync.utils.WakeLockHelper

import java.util.Timer
import java.util.TimerTask

class NotificationListener : NotificationListenerService() {
    private lateinit var currentModulePreferences: ModulePrefs
    private lateinit var notificationServiceReceiver: NotificationListenerReceiver
    override fun onCreate() {
        super.onCreate()
        setPrefs(applicationContext)
        notificationServiceReceiver = NotificationListenerReceiver()
        val filter = IntentFilter()
        filter.addAction("host.stjin.cometin_sync.NOTIFICATION_LISTENER_SERVICE")
        // This receiver stays registered until onDestroy and answers the "list" command below.
        registerReceiver(notificationServiceReceiver, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        try {
            // Android throws IllegalArgumentException if the receiver was never registered, so a
            // failure is only logged.
            unregisterReceiver(notificationServiceReceiver)
        } catch (e: Exception) {
            Log.out(applicationContext, "NotificationListener;onDestroy()", "cometin_sync", "Receiver notificationServiceReceiver is not registered:\n$e", false)
        }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        if (host.stjin.cometin.modules.ModuleManager.getModuleStatus(applicationContext, "cometin_sync")) {
            if (currentModulePreferences.getSyncNotifications()) {
                Log.out(applicationContext, "onNotificationPosted()", "cometin_sync", "Received notification", false)
                if (NetworkTools.isNetworkAvailable(applicationContext)) {
                    val cacheManager = CacheManager(applicationContext)

                    // Skip the notification if its text matches the last cached notification text.
                    if (cacheManager.getCache("cometin_sync_last_notification_text") != sbn.notification.extras.getCharSequence("android.text").toString()) {
                        // getStringSet returns the empty default when the key is missing, so this
                        // is non-null.
                        val excludeApps = currentModulePreferences.getExcludedApps()!!

                        // Ongoing notifications, such as media or progress notifications, are
                        // never forwarded. Packages the user excluded are skipped too.
                        if (!sbn.isOngoing && !excludeApps.contains(sbn.packageName)) {
                            // If the screen is not interactive, wake the device before sending.

                            val powerManager =
                                getSystemService(Context.POWER_SERVICE) as PowerManager
                            if (!powerManager.isInteractive) {

                                //Screen is not on, wake the device after a short delay.
                                Timer("SettingUp", false).schedule(object : TimerTask() {
                                    override fun run() {
                                        val wakeLockHelper = WakeLockHelper()
                                        wakeLockHelper.wakeUpDevice(applicationContext)

                                    }
                                }, 200)
                            }
                            val networkHelper = NetworkHelper(applicationContext)
                            networkHelper.sendNotification(getAppName(sbn.packageName), sbn.notification.extras.getCharSequence("android.title").toString(), sbn.notification.extras.getCharSequence("android.text").toString())
                        }
                    }
                } else {
                    Log.out(applicationContext, "onNotificationPosted()", "cometin_sync", "No internet connection found", false)
                }
            } else {
                onDestroy()
            }
        } else {
            onDestroy()
        }

        // This broadcast goes out for every posted notification, whether or not anything was
        // forwarded. setPackage limits delivery to this app.
        val eventIntent = Intent("host.stjin.cometin_sync.NOTIFICATION_LISTENER_SERVICE")
        eventIntent.setPackage(packageName)
        eventIntent.putExtra("notification_event", "onNotificationPosted :" + sbn.packageName + "\n")
        sendBroadcast(eventIntent)
    }

    private fun getAppName(packagename: String): String {
        val packageManager = applicationContext.packageManager
        // getApplicationInfo throws NameNotFoundException if the package is no longer installed.
        return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packagename, PackageManager.GET_META_DATA)).toString()
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        val eventIntent = Intent("host.stjin.cometin_sync.NOTIFICATION_LISTENER_SERVICE")
        eventIntent.setPackage(packageName)
        eventIntent.putExtra("notification_event", "onNotificationRemoved :" + sbn.packageName + "\n")
        sendBroadcast(eventIntent)
    }

    private fun setPrefs(context: Context) {
        //Retrieve preferences
        currentModulePreferences = ModulePrefs(context)
    }

    /**
     * For "list", it broadcasts a separator line, then one line per active notification numbered
     * from 1 (for example "1 com.example\n"), then a closing line. Other commands are ignored.
     */
    inner class NotificationListenerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val command = intent.getStringExtra("command")
            if (command == "list") {
                val headerIntent = Intent("host.stjin.cometin_sync.NOTIFICATION_LISTENER_SERVICE")
                headerIntent.setPackage(packageName)
                headerIntent.putExtra("notification_event", "=====================")
                sendBroadcast(headerIntent)
                var i = 1
                for (sbn in this@NotificationListener.activeNotifications) {
                    val entryIntent = Intent("host.stjin.cometin_sync.NOTIFICATION_LISTENER_SERVICE")
                    entryIntent.setPackage(packageName)
                    entryIntent.putExtra("notification_event", i.toString() + " " + sbn.packageName + "\n")
                    sendBroadcast(entryIntent)
                    i++
                }
                val footerIntent = Intent("host.stjin.cometin_sync.NOTIFICATION_LISTENER_SERVICE")
                footerIntent.setPackage(packageName)
                footerIntent.putExtra("notification_event", "===== Notification List ====")
                sendBroadcast(footerIntent)
            }
        }
    }
}
