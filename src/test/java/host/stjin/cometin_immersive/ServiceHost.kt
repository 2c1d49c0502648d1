package host.stjin.cometin_immersive

import android.app.ActivityManager
import android.app.Application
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
 * The system's part for started services, which Robolectric doesn't play: every service the app
 * starts is created and given the start command, stopService and stopSelf destroy it, and
 * ActivityManager.getRunningServices lists what is running.
 */
object ServiceHost {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    val running = LinkedHashMap<String, ServiceController<out Service>>()

    /** Ends what an earlier test left running (their timers would act in the next test). */
    fun reset() {
        running.values.toList().forEach { runCatching { it.destroy() } }
        running.clear()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Service> get(cls: Class<T>): T? = running[cls.name]?.get() as T?

    /** Runs the main looper and the services' lifecycles until nothing more happens. */
    fun settle(rounds: Int = 10) {
        repeat(rounds) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
            val shadow = shadowOf(app)
            var changed = false
            while (true) {
                val intent = shadow.nextStartedService ?: break
                start(intent); changed = true
            }
            while (true) {
                val intent = shadow.nextStoppedService ?: break
                running.remove(intent.component!!.className)?.destroy(); changed = true
            }
            running.entries.filter { shadowOf(it.value.get()).isStoppedBySelf }.forEach {
                running.remove(it.key)?.destroy(); changed = true
            }
            list()
            if (!changed && it > 2) return
        }
    }

    private fun start(intent: Intent) {
        val name = intent.component!!.className
        val controller = running.getOrPut(name) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Service>
            Robolectric.buildService(cls, intent).create().also { list() }
        }
        controller.withIntent(intent).startCommand(0, 1)
    }

    private fun list() {
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        shadowOf(am).setServices(running.keys.map { name ->
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app.packageName, name) }
        })
    }
}
