package host.stjin.cometin

import android.app.Application
import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import host.stjin.stubs.InMemoryAndroidKeyStore
import host.stjin.stubs.server.StandInServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** What the device and the outside world give the app here: its keystore and its web hosts. */
object AppHost {
    fun prepare() {
        InMemoryAndroidKeyStore.install()
        StandInServer.start()
        // Material keeps the snackbar on screen in a static manager that outlives each test's
        // looper, so a snackbar of an earlier test would hold back the next one.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
    }

    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Starts the launcher activity as the system does, with [configure] adding extras or data, and
     * dismisses the installer warning that a production build shows outside the Play Store.
     */
    fun startMain(configure: Intent.() -> Unit = {}): MainActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(configure)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        idle(5)
        shownDialog()?.dismiss()
        return activity
    }

    /** The device's accelerometer, which shake detection needs. */
    fun giveAccelerometer() {
        val sensors = app.getSystemService(android.content.Context.SENSOR_SERVICE) as android.hardware.SensorManager
        org.robolectric.Shadows.shadowOf(sensors).addSensor(org.robolectric.shadows.ShadowSensor.newInstance(android.hardware.Sensor.TYPE_ACCELEROMETER))
    }

    /** The row of a list that shows [text], scrolled into view. */
    fun rowWith(list: androidx.recyclerview.widget.RecyclerView, text: String): View {
        for (position in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(position)
            idle(1)
            val row = list.findViewHolderForAdapterPosition(position)?.itemView ?: continue
            if (texts(row).contains(text)) return row
        }
        throw AssertionError("no row shows $text")
    }

    /** Every view of type [T] in a view tree. */
    inline fun <reified T : View> find(view: View): List<T> = find(view, T::class.java)

    fun <T : View> find(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /**
     * Lets [rounds] times 100 ms pass on the main looper's clock, waiting each time for background
     * work that posts back to it.
     */
    fun idle(rounds: Int = 20) {
        repeat(rounds) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(30)
        }
        ShadowLooper.idleMainLooper()
    }

    /** The dialog the app showed last, if it is still showing. */
    fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The showing dialog that shows [text]. */
    fun dialogWith(text: String): androidx.appcompat.app.AlertDialog =
        ShadowDialog.getShownDialogs().filter { it.isShowing }
            .last { texts(it.window!!.decorView).contains(text) } as androidx.appcompat.app.AlertDialog

    /** Every text shown in a view tree, in drawing order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
