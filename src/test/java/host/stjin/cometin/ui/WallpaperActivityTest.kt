/*
 * Checks WallpaperActivity under Robolectric. Tapping the first tile has to set both the home and
 * the lock wallpaper and then open an intent in the home category. The fifth tile only gets a
 * click listener once BillingHelper records the more-than-five-modules purchase, and the fourth
 * tile stays without one even then.
 */
package host.stjin.cometin.ui

import android.app.WallpaperManager
import android.content.Intent
import android.widget.TextView
import host.stjin.cometin.AppHost
import host.stjin.cometin.R
import host.stjin.cometin.store.BillingHelper
import host.stjin.cometin.ui.wallpapers.WallpaperActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWallpaperManager


@RunWith(RobolectricTestRunner::class)
class WallpaperActivityTest {
    @Before
    fun setUp() = AppHost.prepare()

    /**
     * setup() runs the activity up to resumed, so the tile listeners are in place; each call
     * builds a new activity that reads the purchase state again.
     */
    private fun start() = Robolectric.buildActivity(WallpaperActivity::class.java).setup().get()

    @Test
    fun firstTileDownloadsAndSetsBothWallpapers() {
        val activity = start()
        activity.findViewById<TextView>(R.id.wallpaper_1_alpha).performClick()
        // Thirty idle rounds give the work triggered by the tap time to finish before the
        // wallpapers are read.
        AppHost.idle(30)
        val manager = Shadow.extract<ShadowWallpaperManager>(WallpaperManager.getInstance(activity))
        // Both flags are checked, and the pixel at (48, 48) of each stored bitmap must equal the
        // same fixed colour.
        for (which in listOf(WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK)) {
            assertEquals(0xFF111111.toInt(), manager.getBitmap(which)!!.getPixel(48, 48))
        }
        // Once the wallpapers are set, the activity starts an intent in the home category.
        assertTrue(shadowOf(activity).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun purchaseTilesStayLockedUntilBought() {
        assertFalse(start().findViewById<TextView>(R.id.wallpaper_5_alpha).hasOnClickListeners())
        // The purchase is stored before a second activity is built, and that new activity picks it
        // up.
        BillingHelper(AppHost.app).setCanUseMoreThan5Modules("token", true)
        val activity = start()
        assertTrue(activity.findViewById<TextView>(R.id.wallpaper_5_alpha).hasOnClickListeners())
        // Even after this purchase the fourth tile has no listener, so this purchase unlocks the
        // fifth tile but not the fourth.
        assertFalse(activity.findViewById<TextView>(R.id.wallpaper_4_alpha).hasOnClickListeners())
    }
}
