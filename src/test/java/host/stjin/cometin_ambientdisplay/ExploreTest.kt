package host.stjin.cometin_ambientdisplay

import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Intent
import android.os.Process
import android.provider.Settings
import host.stjin.cometin.AppHost
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin_ambientdisplay.service.NotificationListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class ExploreTest {
    @Test
    fun explore() {
        AppHost.prepare()
        val app = RuntimeEnvironment.getApplication()
        println("canWrite before=" + Settings.System.canWrite(app))
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        println("canWrite after=" + Settings.System.canWrite(app))
        ShadowSettings.setCanDrawOverlays(true)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", ComponentName(app, NotificationListener::class.java).flattenToString())
        val intent = Intent(app, ModuleActivity::class.java).putExtra("module", "cometin_ambientdisplay")
        val activity = Robolectric.buildActivity(ModuleActivity::class.java, intent).setup().get()
        AppHost.idle()
        AppHost.shownDialog()?.let { println("Dialog: " + AppHost.texts(it.window!!.decorView)) }
        println(AppHost.texts(activity.window.decorView))
    }
}
