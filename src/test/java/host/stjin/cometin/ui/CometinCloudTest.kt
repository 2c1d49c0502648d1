package host.stjin.cometin.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.Navigation
import com.budiyev.android.codescanner.CodeScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import host.stjin.cometin.AppHost
import host.stjin.cometin.MainActivity
import host.stjin.cometin.R
import host.stjin.cometin.cometin_cloud.CometinCloudPreferenceHelper
import host.stjin.cometin.store.BillingHelper
import host.stjin.cometin.ui.cometin_cloud.SetupCometinCloudActivity
import host.stjin.stubs.server.StandInServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CometinCloudTest {
    private val app get() = AppHost.app
    private val uuid = "123e4567-e89b-12d3-a456-426614174000"
    private lateinit var activity: MainActivity

    @Before
    fun setUp() = AppHost.prepare()

    private fun giveAccess() = BillingHelper(app).setHasAccessToCometinCloud("token", true)
    private fun cloud() = CometinCloudPreferenceHelper(app)

    /**
     * Starts the app, then runs [given] (MainActivity's purchase check on start clears what the
     * billing stand-in doesn't own, so test purchases are set after it) and opens the cloud card.
     */
    private fun start(given: () -> Unit = {}) {
        activity = AppHost.startMain()
        repeat(2) { Thread.sleep(300); AppHost.idle(5) }
        given()
        activity.findViewById<View>(R.id.nav_modules_more).performClick(); AppHost.idle(3)
        activity.findViewById<View>(R.id.frag_more_card_cometin_cloud).performClick()
        repeat(3) { Thread.sleep(300); AppHost.idle(5) }
    }

    private fun linkButton() = activity.findViewById<View>(R.id.module_card_link_device_button)
    private fun buttonText() = activity.findViewById<TextView>(R.id.module_card_link_device_button_text).text.toString()
    private fun shows(text: String) = AppHost.texts(activity.window.decorView).any { it.contains(text) }

    private fun press(text: Int, button: Int) {
        AppHost.dialogWith(app.getString(text)).getButton(button).performClick()
        AppHost.idle(5)
    }

    private fun link(host: String) {
        StandInServer.createSession(host, uuid, "key")
        cloud().apply { setUUID(uuid); setHostName(host); setLinkDateTime(); setEncKey("key") }
    }

    @Test
    fun notLinkedWithoutAccessLeadsToTheStore() {
        start()
        assertEquals(app.getString(R.string.link), buttonText())
        linkButton().performClick(); AppHost.idle(2)
        press(R.string.no_access_cometin_cloud_dialog, AlertDialog.BUTTON_POSITIVE)
        assertEquals(R.id.nav_general_store, Navigation.findNavController(activity, R.id.nav_host_fragment).currentDestination!!.id)
    }

    @Test
    fun withAccessPrivacyDialogOpensTheQrSetup() {
        start { giveAccess() }
        linkButton().performClick(); AppHost.idle(2)
        press(R.string.cometin_privacy_dialog_desc, AlertDialog.BUTTON_POSITIVE)
        assertEquals(SetupCometinCloudActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun linkedStateSurvivesTheSessionCheckAndUnlinksOnConfirmation() {
        start { giveAccess(); link("desk-pc") }
        assertEquals(uuid, cloud().getUUID())
        assertTrue(shows("desk-pc") && shows(uuid))
        assertEquals(app.getString(R.string.unlink), buttonText())
        linkButton().performClick(); AppHost.idle(2)
        press(R.string.unlink_confirmation, AlertDialog.BUTTON_POSITIVE)
        assertEquals("", cloud().getUUID())
        assertEquals(app.getString(R.string.link), buttonText())
        assertTrue(shows(app.getString(R.string.unlink_successful)))
    }

    @Test
    fun sessionCheckReplyOfZeroUnlinks() {
        start { giveAccess(); link("desk-pc"); StandInServer.sessions.remove(uuid) }
        // Unlinking clears each cloud module's prefs, a second each, on Volley's thread.
        repeat(40) { if (buttonText() != app.getString(R.string.link)) { Thread.sleep(250); AppHost.idle(1) } }
        assertEquals("", cloud().getUUID())
        assertEquals(app.getString(R.string.link), buttonText())
        assertTrue(shows(app.getString(R.string.cometin_cloud_link_not_available)))
    }

    // --- Link by QR code ---

    private fun setup(): SetupCometinCloudActivity = Robolectric.buildActivity(SetupCometinCloudActivity::class.java).setup().get()

    private fun qr(text: String): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        return Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply {
            for (x in 0 until 300) for (y in 0 until 300) setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
    }

    /** Taps Link, answers the camera permission and hands the scanner a frame. */
    private fun scan(screen: SetupCometinCloudActivity, frame: Bitmap) {
        screen.findViewById<View>(R.id.cometin_cloud_setup_button_link).performClick()
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        screen.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.scanner_view).visibility)
        val scanner = SetupCometinCloudActivity::class.java.getDeclaredField("codeScanner").apply { isAccessible = true }.get(screen) as CodeScanner
        assertTrue(scanner.decodeFrame(frame))
        AppHost.idle(2)
    }

    @Test
    fun validQrLinksAndStoresHostUuidAndKey() {
        giveAccess()
        val screen = setup()
        scan(screen, qr(StandInServer.createSession("desk-pc", uuid, "secret")))
        assertEquals(uuid, cloud().getUUID())
        assertEquals("desk-pc", cloud().getHostName())
        assertEquals("secret", cloud().getEncKey())
        assertEquals(app.getString(R.string.link_successful, "desk-pc"), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun badQrGivesTheInvalidToast() {
        giveAccess()
        val screen = setup()
        scan(screen, qr("not a cometin code!"))
        assertEquals(app.getString(R.string.invalid_link_qr), ShadowToast.getTextOfLatestToast())
        assertEquals("", cloud().getUUID())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun withoutAccessTheSetupCloses() {
        val screen = setup()
        assertEquals(app.getString(R.string.no_access_cometin_cloud_dialog), ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    // --- Rules ---

    @Test
    fun qrPayloadChecks() {
        giveAccess()
        val screen = setup()
        fun b64(s: String) = java.util.Base64.getEncoder().encodeToString(s.toByteArray())
        scan(screen, qr(b64("host\\short-uuid\\key")))
        assertEquals(app.getString(R.string.invalid_link_qr), ShadowToast.getTextOfLatestToast())
        for (bad in listOf("abcde", b64("host-only"), b64("host\\$uuid"))) {
            scan(screen, qr(bad))
            assertEquals(app.getString(R.string.invalid_link_qr), ShadowToast.getTextOfLatestToast())
            assertEquals("", cloud().getUUID())
        }
        scan(screen, qr(b64("h\\$uuid\\")))
        assertEquals(uuid, cloud().getUUID())
    }

    @Test
    fun purchaseFlagsAndTheHalleysBundle() {
        val billing = BillingHelper(app)
        assertFalse(billing.canUseMoreThan5Modules() || billing.hasAccessToCometinCloud())
        billing.setPurchaseStatus("halleys_bundle", "t", true)
        assertTrue(billing.canUseMoreThan5Modules() && billing.hasAccessToCometinCloud() && billing.hasBoughtHalleyBundle())
        billing.setPurchaseStatus("halleys_bundle", null, false)
        billing.setCanUseMoreThan5Modules("t", true)
        assertTrue(billing.canUseMoreThan5Modules() && !billing.hasAccessToCometinCloud())
        // Without access the cloud helper unlinks a linked device.
        billing.setHasAccessToCometinCloud("t", true)
        cloud().setUUID(uuid)
        billing.setHasAccessToCometinCloud(null, false)
        assertEquals("", cloud().getUUID())
    }
}
