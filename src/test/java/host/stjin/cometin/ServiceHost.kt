package host.stjin.cometin

import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/**
 * The system's part for this app's services, which Robolectric records but doesn't run: each
 * started service is created once and gets its commands; a service stopped (stopService or
 * stopSelf) is destroyed; the started ones are listed as running (ActivityManager.getRunningServices).
 */
object ServiceHost {
    private class Live(val controller: ServiceController<out Service>, var started: Boolean)

    private val live = LinkedHashMap<String, Live>()
    private var startId = 0

    /** AppHost.prepare(), with no service running. */
    fun prepare() {
        AppHost.prepare()
        live.clear()
        publish()
    }

    /** Creates the service without starting it, as the system does for a binding. */
    fun <T : Service> create(cls: Class<T>): T {
        val entry = live.getOrPut(cls.name) { Live(Robolectric.buildService(cls, Intent(app(), cls)).create(), false) }
        @Suppress("UNCHECKED_CAST")
        return entry.controller.get() as T
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> get(cls: Class<T>): T? = live[cls.name]?.takeIf { it.started }?.controller?.get() as T?

    /** Runs every pending start and stop, and the main looper, until nothing is left. */
    fun settle() {
        val shadowApp = shadowOf(app())
        do {
            ShadowLooper.idleMainLooper()
            var busy = false
            shadowApp.nextStoppedService?.let { busy = true; destroy(it.component!!.className) }
            live.filterValues { shadowOf(it.controller.get()).isStoppedBySelf }.keys.toList().forEach { busy = true; destroy(it) }
            shadowApp.nextStartedService?.let { intent ->
                busy = true
                val name = intent.component!!.className
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(name) as Class<out Service>
                val entry = live.getOrPut(name) { Live(Robolectric.buildService(cls, intent).create(), false) }
                entry.started = true
                publish()
                entry.controller.withIntent(intent).startCommand(0, ++startId)
            }
        } while (busy)
        publish()
    }

    private fun destroy(name: String) {
        live.remove(name)?.let {
            publish()
            it.controller.destroy()
        }
    }

    private fun publish() {
        val am = app().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setServices(live.filterValues { it.started }.keys.map { name ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app(), name); started = true }
        })
    }

    private fun app() = RuntimeEnvironment.getApplication()
}
