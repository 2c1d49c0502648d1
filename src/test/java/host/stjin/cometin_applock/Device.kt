package host.stjin.cometin_applock

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Application
import android.app.Dialog
import android.app.Service
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.takwolf.android.lock9.Lock9View
import host.stjin.cometin.AppHost
import host.stjin.cometin_applock._BOOT.ReceiverActivity
import host.stjin.cometin_applock.prefs.ModulePrefs
import host.stjin.cometin_applock.service.AppCheckServices
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowUsageStatsManager

/** The device's part in the App lock tests: permissions, installed apps, usage stats, services. */
class Device {
    val app: Application = RuntimeEnvironment.getApplication()
    private val running = LinkedHashMap<Class<*>, ServiceController<out Service>>()
    private var clock = 1000L

    init {
        AppCheckServices.unlockedApps.clear()
        AppCheckServices.currentApp = ""
        AppCheckServices.previousApp = ""
    }

    fun grant(usageAccess: Boolean = true, overlay: Boolean = true) {
        ShadowSettings.setCanDrawOverlays(overlay)
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName,
            if (usageAccess) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        )
    }

    /** An installed app with a launcher activity. */
    fun install(pkg: String, label: String) {
        val info = PackageInfo()
        info.packageName = pkg
        info.applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(info)
        val component = ComponentName(pkg, "$pkg.Main")
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * The user opens an app: it becomes the most recently used one in the usage stats. Waits (up
     * to about 10 s) for the lock's timer to have looked at it: it then covers a locked app (or
     * passes it as unlocked) and has left any other.
     */
    fun open(pkg: String) {
        clock += 1000
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(
            UsageStatsManager.INTERVAL_DAILY,
            ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                .setFirstTimeStamp(0).setLastTimeStamp(0).setLastTimeUsed(clock).build()
        )
        val expected = if (ModulePrefs(app).getLockedApps()!!.contains(pkg)) pkg else ""
        var rounds = 0
        do AppHost.idle(2) while (AppCheckServices.previousApp != expected && ++rounds < 40)
        AppHost.idle(2)
    }

    /**
     * Runs the services the app asked the system to start or stop, as the system would: a service
     * started for the first time is created, and one that runs is listed by the ActivityManager.
     */
    fun runServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val stopped = shadowApp.nextStoppedService
            if (stopped != null) { stop(Class.forName(stopped.component!!.className)); continue }
            val intent = shadowApp.nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            val controller = running.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }
            if (cls != ReceiverActivity::class.java) listRunning()
            controller.withIntent(intent).startCommand(0, 1)
        }
        AppHost.idle(4)
    }

    fun stop(cls: Class<*>) {
        running.remove(cls)?.destroy()
        listRunning()
    }

    fun isRunning(cls: Class<*>) = running.containsKey(cls)

    private fun listRunning() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(
            running.keys.filter { it != ReceiverActivity::class.java }.map { cls ->
                ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, cls) }
            }
        )
    }

    fun stopAll() = running.keys.toList().forEach { stop(it) }

    /** The full-screen lock, when it shows. */
    fun lock(): Dialog? = AppHost.shownDialog()?.takeIf { it.findViewById<View>(R.id.lock_app_name) != null }

    fun tapPin(root: View, pin: String) {
        pin.forEach { root.findViewWithTag<View>(it.toString()).performClick() }
        AppHost.idle(2)
    }

    /** Draws a pattern through the given nodes (1-9, row by row) of the 3x3 grid. */
    fun draw(view: Lock9View, nodes: IntArray) {
        val cell = minOf(view.width, view.height) / 3f
        val left = (view.width - cell * 3) / 2
        val top = (view.height - cell * 3) / 2
        val t = SystemClock.uptimeMillis()
        nodes.forEachIndexed { i, node ->
            val x = left + cell * ((node - 1) % 3 + 0.5f)
            val y = top + cell * ((node - 1) / 3 + 0.5f)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE, x, y, 0))
            if (i == nodes.size - 1) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i + 1, MotionEvent.ACTION_UP, x, y, 0))
        }
        AppHost.idle(2)
    }

    fun texts(view: View) = AppHost.texts(view)
}
