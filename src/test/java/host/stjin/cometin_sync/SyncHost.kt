package host.stjin.cometin_sync

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import org.robolectric.RuntimeEnvironment
import host.stjin.cometin.AppHost
import host.stjin.cometin.cometin_cloud.CometinCloudPreferenceHelper
import host.stjin.cometin.store.BillingHelper
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin_sync.service.NotificationListener
import host.stjin.stubs.server.StandInServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.UUID

/** The device and the cloud account as a Cometin Sync run needs them (test set-up, not app code). */
object SyncHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Keystore, stand-in server and Wi-Fi; with [paid] the cloud purchase that only test code may set. */
    fun prepare(paid: Boolean = true) {
        AppHost.prepare()
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        if (paid) BillingHelper(app).setHasAccessToCometinCloud("test-token", true)
    }

    /** Links this device as the desktop's QR code does: a session on the server, its fields stored. */
    fun link(host: String = "DESKTOP"): String {
        val uuid = UUID.randomUUID().toString()
        val key = "key-" + uuid.take(8)
        StandInServer.createSession(host, uuid, key)
        CometinCloudPreferenceHelper(app).apply { setUUID(uuid); setHostName(host); setEncKey(key); setLinkDateTime() }
        return uuid
    }

    /** The user grants notification access in the system settings. */
    fun grantNotificationAccess() {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, NotificationListener::class.java).flattenToString())
    }

    /** The module manager's way into a module screen. */
    fun openModule(): ActivityController<ModuleActivity> =
        Robolectric.buildActivity(ModuleActivity::class.java, Intent(app, ModuleActivity::class.java).putExtra("module", "cometin_sync")).setup()
            .also { AppHost.idle() }

    /** Starts the next service the app asked for, as the system does, and lists it as running. */
    fun runStartedService(): Intent? {
        val intent = shadowOf(app).nextStartedService ?: return null
        val cls = Class.forName(intent.component!!.className).asSubclass(android.app.Service::class.java)
        Robolectric.buildService(cls, intent).create().startCommand(0, 1)
        markRunning(intent.component!!)
        AppHost.idle()
        return intent
    }

    /** Binds the notification listener as the system does once access is granted. */
    fun bindListener(): NotificationListener =
        Robolectric.buildService(NotificationListener::class.java).create().get()
            .also { markRunning(ComponentName(app, NotificationListener::class.java)) }

    private fun markRunning(component: ComponentName) {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val running = am.getRunningServices(Int.MAX_VALUE).toMutableList()
        running += ActivityManager.RunningServiceInfo().apply { service = component; started = true }
        shadowOf(am).setServices(running)
    }

    /** Installs a launcher app that can post notifications. */
    fun installApp(pkg: String, label: String) {
        val info = ApplicationInfo().apply { packageName = pkg; name = label; nonLocalizedLabel = label }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main"; applicationInfo = info; nonLocalizedLabel = label }
        })
    }

    /** A notification posted by [pkg], as the system hands it to a listener. */
    fun posted(pkg: String, title: String, text: String, ongoing: Boolean = false): StatusBarNotification {
        val n = Notification.Builder(app, "c").setContentTitle(title).setContentText(text).setOngoing(ongoing).build()
        return StatusBarNotification(pkg, pkg, 1, null, 1000, 0, 0, n, Process.myUserHandle(), System.currentTimeMillis())
    }
}
