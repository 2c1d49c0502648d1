/*
 * Drives ConfigurePasswordActivity to check how a PIN or pattern secret is chosen, entered twice,
 * confirmed and stored in ModulePrefs, and how a stored secret must be entered before it can be
 * changed. Each test opens the activity through open(), which builds it and then idles AppHost, so
 * posted work has run before any assertion; tap() idles the same way after each click. Device
 * gives the grants before each test and stops what it started afterwards. device.runServices()
 * lets AppCheckServices show as running once setup finishes. The assertions pair password type 0
 * with a PIN and 1 with a pattern.
 */
package host.stjin.cometin_applock

import android.view.View
import android.widget.TextView
import com.takwolf.android.lock9.Lock9View
import host.stjin.cometin.AppHost
import host.stjin.cometin.modules.ModuleManager
import host.stjin.cometin_applock.prefs.ModulePrefs
import host.stjin.cometin_applock.service.AppCheckServices
import host.stjin.cometin_applock.ui.ConfigurePasswordActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Setting and changing the secret (ConfigurePasswordActivity), and the fingerprint offer. */
@RunWith(RobolectricTestRunner::class)
class SecretTest {
    /**
     * A new Device is made in setUp for every test, so services started in one test are not seen
     * in the next; tearDown stops the ones it tracks.
     */
    private lateinit var device: Device

    @Before
    fun setUp() {
        AppHost.prepare()
        device = Device()
        // Called without arguments here; ServicesTest passes usageAccess and overlay flags to the
        // same method to withhold those grants.
        device.grant()
    }

    @After
    fun tearDown() = device.stopAll()

    private fun open(): ConfigurePasswordActivity {
        // setup() takes the activity through create, start and resume, so its first screen is laid
        // out when open() returns; the idle then runs whatever the activity posted while starting.
        val activity = Robolectric.buildActivity(ConfigurePasswordActivity::class.java).setup().get()
        AppHost.idle()
        return activity
    }

    /**
     * The idle after each click makes the view changes posted by the click visible to the next
     * assertion.
     */
    private fun ConfigurePasswordActivity.tap(id: Int) {
        findViewById<View>(id).performClick()
        AppHost.idle()
    }

    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
     */
    private fun ConfigurePasswordActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun ConfigurePasswordActivity.prompt(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun firstPinEnteredTwiceIsSavedAndSwitchesTheLockOnWithoutFingerprint() {
        val activity = open()
        // With no secret stored, the type chooser is on screen and Continue stays disabled until a
        // type is tapped.
        assertTrue(activity.shown(R.id.acp_security_select_option_RL))
        assertFalse(activity.findViewById<View>(R.id.acp_continue_button).isEnabled)
        activity.tap(R.id.ic_pass_phone)
        activity.tap(R.id.acp_continue_button)
        assertEquals("Enter a new PIN", activity.prompt(R.id.lock_attempts_passcode))
        // The four digits move the prompt on to the second entry with no further tap, as the next
        // assertion shows.
        device.tapPin(activity.window.decorView, "1234")
        assertEquals("Enter the PIN again", activity.prompt(R.id.lock_attempts_passcode))
        // Confirm stays hidden until the second entry is complete.
        assertFalse(activity.shown(R.id.acp_confirm_button))
        device.tapPin(activity.window.decorView, "1234")
        activity.tap(R.id.acp_confirm_button)

        val prefs = ModulePrefs(activity)
        // The PIN is kept as its digit string, "1234", with type 0.
        assertEquals("1234", prefs.getPassword())
        assertEquals(0, prefs.getPasswordType())
        assertTrue(prefs.getIsSetup())
        // This device has no fingerprint sensor: no fingerprint offer, the lock starts at once.
        assertFalse(prefs.getIsBiometricsEnrolled())
        // Confirming closes the activity itself.
        assertTrue(activity.isFinishing)
        // Runs the service starts requested by the confirm step, so the module status and the
        // running AppCheckServices can be checked.
        device.runServices()
        assertTrue(ModuleManager.getModuleStatus(activity, "cometin_applock"))
        assertTrue(device.isRunning(AppCheckServices::class.java))
    }

    @Test
    fun mismatchedSecondEntryStartsOverAndNothingIsSaved() {
        val activity = open()
        activity.tap(R.id.ic_pass_phone)
        activity.tap(R.id.acp_continue_button)
        val root = activity.window.decorView
        device.tapPin(root, "1234")
        device.tapPin(root, "4321")
        // A second entry that differs from the first shows this toast, hides Confirm and puts the
        // prompt back to the first entry.
        assertEquals("They did not match. Start again.", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.shown(R.id.acp_confirm_button))
        assertEquals("Enter a new PIN", activity.prompt(R.id.lock_attempts_passcode))
        // The pad starts from the first entry again.
        device.tapPin(root, "4321")
        device.tapPin(root, "4321")
        // Two matching entries after the reset are enough for Confirm to reappear.
        assertTrue(activity.shown(R.id.acp_confirm_button))
        // Deleting a digit takes the confirm button away.
        root.findViewWithTag<View>("delete").performClick()
        assertFalse(activity.shown(R.id.acp_confirm_button))
        // Neither the mismatch nor the unconfirmed retry marks the secret as set up.
        assertFalse(ModulePrefs(activity).getIsSetup())
    }

    @Test
    fun patternIsStoredAsItsNodesAndStartOverForgetsTheFirstDrawing() {
        val activity = open()
        activity.tap(R.id.ic_patt_phone)
        activity.tap(R.id.acp_continue_button)
        val grid = activity.findViewById<Lock9View>(R.id.lock_9_view)
        assertEquals("Draw a new pattern", activity.prompt(R.id.lock_attempts_pattern))
        // draw() takes grid node numbers 1 to 9 in drawing order.
        device.draw(grid, intArrayOf(1, 2, 3))
        // Start over drops the first drawing, so 1-2-3 is never compared with the next pattern and
        // the prompt asks for a new one again.
        activity.tap(R.id.acp_start_over_button)
        assertEquals("Draw a new pattern", activity.prompt(R.id.lock_attempts_pattern))
        device.draw(grid, intArrayOf(1, 5, 9, 6))
        assertEquals("Draw the pattern again", activity.prompt(R.id.lock_attempts_pattern))
        device.draw(grid, intArrayOf(1, 5, 9, 6))
        activity.tap(R.id.acp_confirm_button)
        val prefs = ModulePrefs(activity)
        // The pattern 1,5,9,6 is stored as its node numbers joined into "1596", with type 1.
        assertEquals("1596", prefs.getPassword())
        assertEquals(1, prefs.getPasswordType())
    }

    @Test
    fun changingTheSecretAsksForTheCurrentOneFirst() {
        // A stored PIN written before the activity opens puts it in change mode.
        ModulePrefs(device.app).apply { setPassword("2580"); setPasswordType(0); setIsSetup(true) }
        val activity = open()
        // With a secret set, only the unlock-current panel shows and the type chooser stays
        // hidden.
        assertTrue(activity.shown(R.id.unlock_current_acp_security_select_option_RL))
        assertFalse(activity.shown(R.id.acp_security_select_option_RL))
        device.tapPin(activity.window.decorView, "1111")
        assertEquals("Wrong PIN", activity.prompt(R.id.lock_attempts_passcode))
        // A wrong PIN leaves the chooser hidden and changes the prompt to "Wrong PIN".
        assertFalse(activity.shown(R.id.acp_security_select_option_RL))
        device.tapPin(activity.window.decorView, "2580")
        assertTrue(activity.shown(R.id.acp_security_select_option_RL))
        assertFalse(activity.shown(R.id.unlock_current_acp_security_select_option_RL))

        // A pattern is asked for when the current secret is one.
        ModulePrefs(device.app).apply { setPassword("7415"); setPasswordType(1) }
        // A new activity is opened because the first one has already accepted the current PIN;
        // this one must check the pattern now stored.
        val again = open()
        val grid = again.findViewById<Lock9View>(R.id.lock_9_view)
        // 7,4,1 is the start of the stored 7-4-1-5 but is still rejected, so the whole pattern
        // must match.
        device.draw(grid, intArrayOf(7, 4, 1))
        assertEquals("Wrong pattern", again.prompt(R.id.lock_attempts_pattern))
        device.draw(grid, intArrayOf(7, 4, 1, 5))
        assertTrue(again.shown(R.id.acp_security_select_option_RL))
    }
}
