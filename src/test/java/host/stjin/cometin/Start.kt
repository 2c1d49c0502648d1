package host.stjin.cometin

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The app's start under Robolectric, its host here (README: the start command). Not a test:
 * Surefire doesn't pick it up. Arguments: `data=<uri>` gives the intent a VIEW action and that data,
 * any other `key=value` becomes a String extra.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("start.args", args.joinToString("\n"))
        val result = JUnitCore.runClasses(StartRun::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    @Test
    fun start() {
        AppHost.prepare()
        val app: Application = RuntimeEnvironment.getApplication()
        // The launcher's intent, as the system builds it from the manifest's MAIN/LAUNCHER filter.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("start.args").orEmpty().split("\n").filter { it.contains('=') }.forEach {
            val (key, value) = it.split('=', limit = 2)
            if (key == "data") intent.setAction(Intent.ACTION_VIEW).data = Uri.parse(value) else intent.putExtra(key, value)
        }
        val activityClass = Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        AppHost.idle()
        // A dialog over the screen (such as the installer warning) is printed, then dismissed.
        AppHost.shownDialog()?.let { dialog ->
            println("Dialog: " + AppHost.texts(dialog.window!!.decorView).joinToString(" | "))
            dialog.dismiss()
            AppHost.idle()
        }
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen of ${activity.javaClass.name} (target/start.png):")
        AppHost.texts(decor).forEach { println("  $it") }
    }
}
