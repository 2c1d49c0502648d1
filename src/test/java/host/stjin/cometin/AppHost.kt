package host.stjin.cometin

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import host.stjin.stubs.InMemoryAndroidKeyStore
import host.stjin.stubs.server.StandInServer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** What the device and the outside world give the app here: its keystore and its web hosts. */
object AppHost {
    fun prepare() {
        InMemoryAndroidKeyStore.install()
        StandInServer.start()
    }

    /** Runs the main looper, and background work that posts back to it, until both are quiet. */
    fun idle(rounds: Int = 20) {
        repeat(rounds) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
        ShadowLooper.idleMainLooper()
    }

    /** The dialog the app showed last, if it is still showing. */
    fun shownDialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Every text shown in a view tree, in drawing order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
