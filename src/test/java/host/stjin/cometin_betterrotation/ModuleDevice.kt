package host.stjin.cometin_betterrotation

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Service
import android.content.Intent
import android.os.Process
import android.view.View
import host.stjin.cometin.AppHost
import host.stjin.cometin.R
import host.stjin.cometin.ui.ModuleActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * The system's part for the module tests of betterrotation, fliptoshhh and headsup: it opens a
 * module as the module manager does, and runs the services the app starts and stops (listing the
 * running ones in ActivityManager, as the device does).
 */
object ModuleDevice {
    val app get() = RuntimeEnvironment.getApplication()
    private val running = linkedMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    fun reset() {
        running.clear()
        listRunning()
    }

    /** ModuleActivity with the "module" extra, as ModuleManagerFragment opens it. */
    fun open(module: String): ActivityController<ModuleActivity> {
        val intent = Intent(app, ModuleActivity::class.java).putExtra("module", module)
        val controller = Robolectric.buildActivity(ModuleActivity::class.java, intent).setup()
        AppHost.idle(2)
        return controller
    }

    /** A tap on the toolbar status, which switches the module on or off through BootHelper. */
    fun toggleStatus(activity: ModuleActivity) {
        activity.findViewById<View>(R.id.fragment_module_toolbar_status).performClick()
        settle()
    }

    fun setAppOp(op: String, mode: Int) =
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(op, Process.myUid(), app.packageName, mode)

    /**
     * Runs every service start and stop the app asked for (a started service counts as running at
     * once, as in the device's activity manager), and destroys services that stopped themselves;
     * between rounds the main looper runs, until a round finds nothing to do.
     */
    fun settle() {
        var rounds = 0
        while (rounds++ < 40) {
            var acted = false
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                acted = true
                start(intent)
            }
            while (true) {
                val intent = shadowOf(app).nextStoppedService ?: break
                acted = true
                stop(intent.component!!.className)
            }
            running.filterValues { shadowOf(it.get()).isStoppedBySelf }.keys.forEach { acted = true; stop(it) }
            AppHost.idle(1)
            if (!acted && shadowOf(app).peekNextStartedService() == null) return
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> service(cls: Class<T>): T? = running[cls.name]?.get() as T?

    fun stopAll() = running.keys.toList().forEach { stop(it) }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent) {
        val name = intent.component!!.className
        val controller = running[name] ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).also {
            running[name] = it
            listRunning()
            it.create()
        }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    private fun stop(name: String) {
        val controller = running.remove(name) ?: return
        listRunning()
        controller.destroy()
    }

    private fun listRunning() {
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(running.values.map {
            ActivityManager.RunningServiceInfo().apply { service = android.content.ComponentName(app, it.get().javaClass) }
        })
    }
}
