package host.stjin.cometin

import android.content.DialogInterface
import android.net.Uri
import androidx.navigation.Navigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @Before
    fun setUp() = AppHost.prepare()

    private fun destinationFor(extra: String): Int {
        val activity = AppHost.startMain { putExtra("module", extra) }
        return Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination!!.id
    }

    @Test
    fun moduleExtraOpensStoreCloudOrSettings() {
        assertEquals(R.id.nav_general_store, destinationFor(AppHost.app.getString(R.string.title_store)))
        assertEquals(R.id.nav_modules_cometin_cloud, destinationFor(AppHost.app.getString(R.string.cometin_cloud)))
        assertEquals(R.id.nav_general_settings, destinationFor("settings"))
        assertEquals(R.id.nav_general_home, destinationFor("anything else"))
    }

    @Test
    fun installLinkAsksBeforeInstallingAKnownModule() {
        val activity = AppHost.startMain { action = android.content.Intent.ACTION_VIEW; data = Uri.parse("cometin://installmodule?module=cometin_caffeine") }
        AppHost.dialogWith(activity.getString(R.string.module_install_confirmation, "Caffeine"))
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppHost.idle(5)
        // Caffeine is part of this APK, so Play Core already has it.
        val shown = AppHost.texts(activity.window.decorView)
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.module_status_installation_already_installed, "Caffeine")))
    }

    @Test
    fun installLinkForAnUnknownModuleOnlyTellsSo() {
        val activity = AppHost.startMain { action = android.content.Intent.ACTION_VIEW; data = Uri.parse("cometin://installmodule?module=cometin_nothing") }
        val shown = AppHost.texts(activity.window.decorView)
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.module_does_not_exist_or_not_supported)))
    }
}
