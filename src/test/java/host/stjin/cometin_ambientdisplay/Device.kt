package host.stjin.cometin_ambientdisplay

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import host.stjin.cometin_ambientdisplay.service.NotificationListener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings

/**
 * The device's part in these tests: the grants the user gives in the system settings, the screen,
 * and the services the system runs when the app starts them (one instance per class, listed as
 * running while it runs).
 */
class Device {
    val app: Application = RuntimeEnvironment.getApplication()
    val services = LinkedHashMap<String, ServiceController<out Service>>()

    init {
        // Robolectric's package manager has no icon for any package, the app's own included.
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, ColorDrawable(Color.BLUE))
    }

    fun grant(notificationAccess: Boolean = true, overlay: Boolean = true, writeSettings: Boolean = true) {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            if (notificationAccess) ComponentName(app, NotificationListener::class.java).flattenToString() else "")
        ShadowSettings.setCanDrawOverlays(overlay)
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(),
            app.packageName, if (writeSettings) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)
    }

    /** An app installed on the device, with a launcher entry. */
    fun installApp(packageName: String, label: String) {
        val pm = shadowOf(app.packageManager)
        val info = ApplicationInfo().apply { this.packageName = packageName; nonLocalizedLabel = label; name = label }
        pm.installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = info })
        pm.setApplicationIcon(packageName, ColorDrawable(Color.GREEN))
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { this.packageName = packageName; name = "$packageName.Main"; applicationInfo = info; nonLocalizedLabel = label }
        })
    }

    fun screen(on: Boolean) = shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(on)

    /** Starts (and stops) what the app asked for since the last call; returns the start intents. */
    fun runServices(): List<Intent> {
        val started = ArrayList<Intent>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            started += intent
            val name = intent.component!!.className
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, started.size)
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            services.remove(intent.component!!.className)?.destroy()
        }
        listRunning()
        return started
    }

    fun <T : Service> service(cls: Class<T>): T? = services[cls.name]?.get()?.let { cls.cast(it) }

    private fun listRunning() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(services.keys.map { name ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app.packageName, name) }
        })
    }
}
