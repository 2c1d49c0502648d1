/*
 * Tests AppCheckServices end to end. A secret and one locked app are stored in ModulePrefs, and
 * the module is started as it would be at boot. Device.open then feeds usage stats so the
 * service's timer sees a new foreground app and shows or withholds the lock dialog. The tests
 * unlock with a PIN or a drawn pattern and check what locks again: screen off, immediate lock, or
 * coming back from another app. They also cover the Back key and a device without a fingerprint
 * sensor. Every service is stopped after each test.
 */
package host.stjin.cometin_applock

import android.content.Intent
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.takwolf.android.lock9.Lock9View
import host.stjin.cometin.AppHost
import host.stjin.cometin._BOOT.BootHelper
import host.stjin.cometin.ui.ModuleActivity
import host.stjin.cometin_applock.prefs.ModulePrefs
import host.stjin.cometin_applock.service.AppCheckServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The lock: AppCheckServices watching the foreground app and covering locked ones. */
@RunWith(RobolectricTestRunner::class)
class LockTest {
    private lateinit var device: Device
    /**
     * The only app stored as locked.
     */
    private val bank = "com.example.bank"
    /**
     * An unlocked app, opened to leave the bank and come back to it.
     */
    private val launcher = "com.example.launcher"

    @Before
    fun setUp() {
        AppHost.prepare()
        device = Device()
        // Usage access and overlay are both needed for the lock to watch apps and cover them.
        device.grant()
        device.install(bank, "Bank")
        device.install(launcher, "Launcher")
    }

    @After
    fun tearDown() = device.stopAll()

    /** A secret set up earlier, then the module started the way BootHelper starts it. */
    private fun start(secret: String, type: Int, enrolled: Boolean = false) {
        // Type 0 is unlocked with a PIN and type 1 with a pattern, as the tests below use them.
        // setIsSetup marks the secret as configured.
        ModulePrefs(device.app).apply {
            setPassword(secret); setPasswordType(type); setIsSetup(true)
            setIsBiometricsEnrolled(enrolled); setLockedApps(mutableSetOf(bank))
        }
        BootHelper(device.app).startBootReceiver("cometin_applock")
        device.runServices()
        // The checking service must be running before any app is opened.
        assertTrue(device.isRunning(AppCheckServices::class.java))
    }

    /**
     * The !! throws if no lock is showing.
     */
    private fun lockText(id: Int) = device.lock()!!.findViewById<TextView>(id).text.toString()

    @Test
    fun rightPinUnlocksUntilScreenOffAndWrongOneDoesNot() {
        start("1234", 0)
        device.open(bank)
        assertEquals("Bank is locked", lockText(R.id.lock_app_name))
        val lockView = device.lock()!!.window!!.decorView
        // A wrong PIN keeps the lock up and shows a message.
        device.tapPin(lockView, "0000")
        assertEquals("Wrong PIN", lockText(R.id.lock_attempts_passcode))
        device.tapPin(lockView, "1234")
        // The right PIN dismisses the lock and says how long the unlock lasts.
        assertNull(device.lock())
        assertEquals("Unlocked until the screen turns off", ShadowToast.getTextOfLatestToast())

        device.open(launcher)
        device.open(bank)
        // The unlock survives leaving the app and coming back.
        assertNull(device.lock())

        device.app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        device.open(launcher)
        device.open(bank)
        // Screen-off ends the unlock, so the next return locks the app again.
        assertNotNull(device.lock())
    }

    @Test
    fun leavingALockedAppTakesTheLockAwayAndBackGoesHome() {
        start("1234", 0)
        device.open(launcher)
        assertNull(device.lock())
        device.open(bank)
        val lock = device.lock()!!
        // Back on the lock goes to the home screen instead of into the app.
        lock.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        // Back starts a home intent, and the lock stays up until another app comes to the
        // foreground.
        assertTrue(shadowOf(device.app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        assertNotNull(device.lock())
        device.open(launcher)
        assertNull(device.lock())
    }

    @Test
    fun patternLockOpensOnlyForTheStoredPattern() {
        // Nodes are numbered 1 to 9 row by row, so the stored "1596" is top-left, centre,
        // bottom-right, then middle-right.
        start("1596", 1)
        device.open(bank)
        val grid = device.lock()!!.findViewById<Lock9View>(R.id.lock_9_view)
        device.draw(grid, intArrayOf(1, 2, 3))
        // A wrong pattern leaves the lock up and shows a message.
        assertEquals("Wrong pattern", lockText(R.id.lock_attempts_pattern))
        device.draw(grid, intArrayOf(1, 5, 9, 6))
        assertNull(device.lock())
    }

    @Test
    fun immediateLockSetOnTheScreenLocksAgainOnEveryReturn() {
        start("1234", 0)
        val intent = Intent(device.app, ModuleActivity::class.java).putExtra("module", "cometin_applock")
        val screen = Robolectric.buildActivity(ModuleActivity::class.java, intent).setup().get()
        AppHost.idle()
        AppHost.shownDialog()?.dismiss()
        // The switch is marked pressed before the click, as a real touch would leave it.
        screen.findViewById<SwitchMaterial>(R.id.module_immediateLockEnableSwitch).apply { isPressed = true; performClick() }
        AppHost.idle()
        assertTrue(ModulePrefs(device.app).getImmediateLock())

        device.open(bank)
        device.tapPin(device.lock()!!.window!!.decorView, "1234")
        assertNull(device.lock())
        device.open(launcher)
        device.open(bank)
        // With immediate lock on, leaving and coming back locks the app again, even with no
        // screen-off.
        assertNotNull(device.lock())
    }

    @Test
    fun withoutFingerprintHardwareAnEnrolledFlagStillLeavesPinToUnlock() {
        // Enrolled on a device that had a sensor; this one has none.
        start("1234", 0, enrolled = true)
        device.open(bank)
        val lock = device.lock()!!
        // The fingerprint view shows because of the enrolled flag alone.
        assertEquals(View.VISIBLE, lock.findViewById<View>(R.id.fingerprint).visibility)
        // The sensor answers with an error, which the lock signals with a short vibration.
        assertEquals(150L, shadowOf(device.app.getSystemService(Vibrator::class.java)).milliseconds)
        device.tapPin(lock.window!!.decorView, "1234")
        // The PIN still unlocks when the fingerprint sensor gives no success.
        assertNull(device.lock())
    }
}
