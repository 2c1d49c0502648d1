package host.stjin.cometin

import android.app.Application
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() = AppHost.prepare()

    @Test
    fun launcherStartsOnHomeTabWithBottomNavigation() {
        val app: Application = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        AppHost.idle()

        val bottomNav = activity.findViewById<BottomNavigationView>(R.id.nav_host_bottom_nav)
        assertEquals(R.id.nav_general_home, bottomNav.selectedItemId)
        assertEquals(5, bottomNav.menu.size())
        val texts = AppHost.texts(activity.window.decorView)
        assertTrue(texts.toString(), texts.any { it.contains("modules installed") })
    }
}
