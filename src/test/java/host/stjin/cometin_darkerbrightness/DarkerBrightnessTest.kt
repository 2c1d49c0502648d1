/*
 * Drives the brightness-dimming module end to end under Robolectric, through its screen,
 * notification, quick settings tile and boot path. The tests check the stored level, the overlay
 * window's colour and the foreground notification. Each test that expects dimming first runs
 * turnOnAccessibility, because the overlay is added only through the accessibility service's
 * window manager; overlays() and overlayColor() read that window back. Colours are mostly compared
 * against OverlayShowingService.overlayColor for the expected level and filter flag.
 */
package host.stjin.cometin_darkerbrightness

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.provider.Settings
import android.service.quicksettings.Tile
import android.view.View
import android.view.WindowManager
import android.widget.SeekBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import host.stjin.cometin.AppHost
import host.stjin.cometin.R as A
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin.ServiceHost
import host.stjin.cometin_darkerbrightness.prefs.ModulePrefs
import host.stjin.cometin_darkerbrightness.service.GlobalAccessibilityService
import host.stjin.cometin_darkerbrightness.service.OverlayShowingService
import host.stjin.cometin_darkerbrightness.service.QuickSettingsTileService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class DarkerBrightnessTest {
    /**
     * Robolectric's application, shared by every helper; settings, preferences and notifications
     * written through it are seen by the module's code.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read wraps the current notification manager in its shadow.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * Set by turnOnAccessibility and null otherwise, in which case overlays() reports no windows.
     */
    private var accessibility: GlobalAccessibilityService? = null

    @Before
    fun setUp() = ServiceHost.prepare()

    /** The user turns the module's accessibility service on in the system settings. */
    private fun turnOnAccessibility() {
        // Both secure settings are written, the master switch and the component in package/class
        // form, so a check for this service being enabled sees it as on.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "${app.packageName}/${GlobalAccessibilityService::class.java.name}")
        // setupService creates the service. onServiceConnected is then invoked by reflection
        // because AccessibilityService declares it protected, and getDeclaredMethod finds it only
        // because GlobalAccessibilityService overrides it.
        val service = Robolectric.setupService(GlobalAccessibilityService::class.java)
        // The system calls this once it has bound the service
        GlobalAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        accessibility = service
        // Lets work posted by the connection run before the test goes on.
        ServiceHost.settle()
    }

    /** The overlay windows added through the accessibility service. */
    private fun overlays(): List<View> {
        // Without a connected service there is no window manager to read, so the result is an
        // empty list rather than an error.
        val service = accessibility ?: return emptyList()
        // The shadow keeps every view added through this window manager; filtering on the
        // accessibility overlay type leaves out any other window.
        return Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views
            .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY }
    }

    /**
     * single() throws unless exactly one overlay is shown, so every call also checks that the
     * overlay was not added twice or removed.
     */
    private fun overlayColor(): Int = (overlays().single().background as ColorDrawable).color

    private fun openScreen(): ModuleActivity {
        // The extra names the module that the shared ModuleActivity should show.
        val intent = Intent(app, ModuleActivity::class.java).putExtra("module", "cometin_darkerbrightness")
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before the test clicks them.
        val activity = Robolectric.buildActivity(ModuleActivity::class.java, intent).setup().get()
        AppHost.idle()
        return activity
    }

    private fun clickStatus(activity: ModuleActivity) {
        activity.findViewById<Toolbar>(A.id.fragment_module_toolbar_status).performClick()
        ServiceHost.settle()
        // The toolbar click changes the module status, services are settled, and the app's looper
        // is then idled twice for the screen to catch up.
        AppHost.idle(2)
    }

    /** The user drags the brightness bar to [progress] and lets go. */
    private fun drag(activity: ModuleActivity, progress: Int) {
        val bar = activity.findViewById<SeekBar>(R.id.module_seekbar)
        // Calling the registered listener directly replays the callbacks a real drag sends, in the
        // same start, change, stop order.
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        // The bar's own progress is set too, for any code that reads it from the SeekBar rather
        // than from the callback argument.
        bar.progress = progress
        listener.onProgressChanged(bar, progress, true)
        listener.onStopTrackingTouch(bar)
        ServiceHost.settle()
    }

    /**
     * first() throws if no notification has this title, so a missing foreground notification fails
     * the test at this point.
     */
    private fun foreground() = notifications.allNotifications.first { it.extras.getString("android.title") == "The screen is dimmed" }

    @Test
    fun screenDimsTheScreenByTheChosenLevel() {
        turnOnAccessibility()
        val activity = openScreen()
        clickStatus(activity)
        assertTrue(ModuleManager.getModuleStatus(app, "cometin_darkerbrightness"))
        // Turning the module on with nothing stored shows level 1.
        assertEquals(OverlayShowingService.overlayColor(1, false), overlayColor())

        drag(activity, 2)
        // Progress 2 is stored as level 7. Later, level 3 is shown as progress 6, and both pairs
        // fit progress = 9 - level.
        assertEquals(7, ModulePrefs(app).getBrightnessLevel(0))
        assertEquals(OverlayShowingService.overlayColor(7, false), overlayColor())
        // ushr 24 keeps only the alpha byte of the ARGB colour.
        assertEquals(142, overlayColor() ushr 24)
        assertEquals(2, foreground().extras.getInt("android.progress"))
        // Touching the bar without moving it keeps the level
        val bar = activity.findViewById<SeekBar>(R.id.module_seekbar)
        shadowOf(bar).onSeekBarChangeListener.run { onStartTrackingTouch(bar); onStopTrackingTouch(bar) }
        ServiceHost.settle()
        // A start and a stop with no progress change in between leave the stored 7.
        assertEquals(7, ModulePrefs(app).getBrightnessLevel(0))

        clickStatus(activity)
        assertFalse(ModuleManager.getModuleStatus(app, "cometin_darkerbrightness"))
        // Switching the module off removes the overlay window.
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun blueLightFilterTintsTheOverlay() {
        turnOnAccessibility()
        val activity = openScreen()
        clickStatus(activity)
        activity.findViewById<View>(R.id.module_card_brightness_blue_light_filterEnableCard).performClick()
        ServiceHost.settle()
        assertTrue(ModulePrefs(app).useBlueLightFilter)
        // With the filter on, the colour for the same level 1 changes. The mask below drops the
        // alpha so the RGB part is checked on its own.
        assertEquals(OverlayShowingService.overlayColor(1, true), overlayColor())
        assertEquals(0x3A1A00, overlayColor() and 0xFFFFFF)
    }

    @Test
    fun notificationMakesTheScreenDarkerAndLighter() {
        turnOnAccessibility()
        // Starts the module the way boot does, without opening its screen.
        BootHelper(app).startBootReceiver("cometin_darkerbrightness")
        ServiceHost.settle()
        // Actions are looked up by title, so the test does not depend on their order.
        val actions = foreground().actions.associateBy { it.title.toString() }
        actions.getValue("Darker").actionIntent.send()
        actions.getValue("Darker").actionIntent.send()
        ServiceHost.settle()
        // Two Darker presses from the starting level 1 give 1 + 2 = 3.
        assertEquals(3, ModulePrefs(app).getBrightnessLevel(0))
        assertEquals(OverlayShowingService.overlayColor(3, false), overlayColor())
        // The notification's progress follows the level: 9 - 3 = 6.
        assertEquals(6, foreground().extras.getInt("android.progress"))

        actions.getValue("Lighter").actionIntent.send()
        ServiceHost.settle()
        // One Lighter press moves the level from 3 back to 2.
        assertEquals(2, ModulePrefs(app).getBrightnessLevel(0))
        assertEquals(OverlayShowingService.overlayColor(2, false), overlayColor())
    }

    @Test
    fun tileSwitchesTheDimmingOnAndOff() {
        turnOnAccessibility()
        val tile = Robolectric.setupService(QuickSettingsTileService::class.java)
        // The tile reads the module status when it starts listening, and the module is off here.
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        tile.onClick()
        ServiceHost.settle()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        // Turning the module on through the tile adds one overlay.
        assertEquals(1, overlays().size)
        tile.onClick()
        ServiceHost.settle()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertTrue(overlays().isEmpty())
    }

    @Test
    fun bootWithoutAccessibilityAsksForItAndDimsOnceItIsOn() {
        BootHelper(app).setShouldBoot("cometin_darkerbrightness", true)
        // Boot runs with the module set to boot but with no accessibility service enabled.
        BootHelper(app).bootModules()
        AppHost.idle()
        ServiceHost.settle()
        val id = app.resources.getInteger(A.integer.ID_notification_accessibility_required)
        // Instead of dimming, boot posts a notification asking for accessibility, under its fixed
        // id from resources.
        assertEquals("Accessibility service required", notifications.getNotification(id).extras.getString("android.title"))
        // The overlay service is not started while accessibility is off.
        assertEquals(null, ServiceHost.get(OverlayShowingService::class.java))

        turnOnAccessibility()
        // Connecting the service afterwards is enough for the overlay to appear, without another
        // boot.
        assertEquals(1, overlays().size)
    }

    // Rules and branches

    @Test
    fun withoutAccessibilityTheScreenWarnsAndKeepsTheLevel() {
        val activity = openScreen()
        // The warning card is shown while accessibility is off.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.module_warning_card_include).visibility)
        ModuleManager.setModuleStatus(app, "cometin_darkerbrightness", true)
        AppHost.idle(2)
        drag(activity, 0)
        // Dragging to 0 without accessibility leaves the level at 1 and starts no overlay service;
        // a permissions dialog is shown instead.
        assertEquals(1, ModulePrefs(app).getBrightnessLevel(1))
        assertEquals(null, ServiceHost.get(OverlayShowingService::class.java))
        // The dialog's positive button opens the system accessibility settings.
        AppHost.dialogWith("Permissions required (1)").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppHost.idle(1)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun levelStaysBetweenNoDimmingAndTheDarkest() {
        turnOnAccessibility()
        // Starts at 9, the darkest level the module keeps.
        ModulePrefs(app).setBrightnessLevel(9)
        BootHelper(app).startBootReceiver("cometin_darkerbrightness")
        ServiceHost.settle()
        val actions = foreground().actions.associateBy { it.title.toString() }
        actions.getValue("Darker").actionIntent.send()
        ServiceHost.settle()
        // Pressing Darker at 9 leaves the level at 9.
        assertEquals(9, ModulePrefs(app).getBrightnessLevel(0))
        // Ten Lighter presses from 9 would reach -1, but the level stops at 0.
        repeat(10) { actions.getValue("Lighter").actionIntent.send() }
        ServiceHost.settle()
        assertEquals(0, ModulePrefs(app).getBrightnessLevel(1))
        // Level 0 gives a fully transparent overlay. The window itself stays, since overlayColor
        // needs exactly one.
        assertEquals(0, overlayColor() ushr 24)
    }
}
