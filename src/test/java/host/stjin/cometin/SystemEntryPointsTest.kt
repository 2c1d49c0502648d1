package host.stjin.cometin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.settings.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The broadcasts and the service that the system and other apps deliver to the main app. */
@RunWith(RobolectricTestRunner::class)
class SystemEntryPointsTest {
    private val app get() = AppHost.app

    @Before
    fun setUp() {
        ServiceHost.prepare()
        AppHost.giveAccelerometer()
    }

    private fun cometInterface(vararg extras: Pair<String, String>) {
        val intent = Intent("host.stjin.cometin.COMETINTERFACE").setPackage(app.packageName)
        extras.forEach { intent.putExtra(it.first, it.second) }
        app.sendBroadcast(intent)
        ServiceHost.settle()
        AppHost.idle(3)
    }

    @Test
    fun cometInterfaceSwitchesModulesByIdPackageOrName() {
        cometInterface("enable" to "cometin_caffeine")
        assertTrue(ModuleManager.getModuleStatus(app, "cometin_caffeine"))
        cometInterface("enable" to "Shake actions", "disable" to "host.stjin.cometin_caffeine")
        assertTrue(ModuleManager.getModuleStatus(app, "cometin_shakeactions"))
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_caffeine"))
    }

    @Test
    fun cometInterfaceTellsWhatIsWrong() {
        cometInterface("enable" to "No such module")
        assertEquals(app.getString(R.string.cometinterface_module_does_not_exist), ShadowToast.getTextOfLatestToast())
        cometInterface("enable" to "cometin_statusbartools")
        assertEquals(app.getString(R.string.module_not_installed), ShadowToast.getTextOfLatestToast())
        cometInterface()
        assertEquals(app.getString(R.string.cometinterface_wrong_usage), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun bootStartsMarkedModulesAndTheComponentServiceAndShutdownStopsThem() {
        BootHelper(app).setShouldBoot("cometin_shakeactions", true)
        ModuleManager.setModuleStatus(app, "cometin_caffeine", true, false)
        SettingsManager(app).putSettingsBool("run_componentservice", true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        AppHost.idle(5)
        ServiceHost.settle()
        assertNotNull(ServiceHost.get(ComponentService::class.java))
        assertTrue(ModuleManager.getModuleStatus(app, "cometin_shakeactions"))
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_caffeine"))

        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN).setPackage(app.packageName))
        AppHost.idle(5)
        ServiceHost.settle()
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_shakeactions"))
    }

    @Test
    fun componentServiceFollowsModuleStatusWithTheModulesComponents() {
        app.startForegroundService(Intent(app, ComponentService::class.java))
        ServiceHost.settle()
        val detector = ComponentName(app, "host.stjin.cometin_shakeactions.service.ShakeDetectorService")
        val tile = ComponentName(app, "host.stjin.cometin_shakeactions.service.QuickSettingsTileService")
        app.getSharedPreferences(app.getString(R.string.PREF_modules), Context.MODE_PRIVATE).edit().putBoolean("cometin_shakeactions", true).commit()
        AppHost.idle(3)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(detector))
        app.getSharedPreferences(app.getString(R.string.PREF_modules), Context.MODE_PRIVATE).edit().putBoolean("cometin_shakeactions", false).commit()
        AppHost.idle(3)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(detector))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(tile))
        assertTrue(shadowOf(ServiceHost.get(ComponentService::class.java)).isForegroundStopped.not())
    }
}
