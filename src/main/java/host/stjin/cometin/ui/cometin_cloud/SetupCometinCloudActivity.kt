/*
 * Links the app to a cloud account by scanning a QR code, for users whose purchase check grants
 * access; without access it shows a toast and closes at once. The link button checks the camera
 * permission and either requests it or starts the scanner, and the permission result either starts
 * scanning or explains why the camera is needed. Each scanned QR code is passed to handleResult on
 * the main thread. handleResult decodes it into a hostname, an id and a key, stores them through
 * the preference helper and closes the screen. The scanningActive flag lets the pause and resume
 * hooks touch the scanner only after setScanner has created it.
 */
package host.stjin.cometin.ui.cometin_cloud

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.WindowInsets
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.updatePadding

import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import com.google.android.material.button.MaterialButton
import com.google.zxing.BarcodeFormat

import host.stjin.cometin.BaseSplitActivity
import host.stjin.cometin.R
import host.stjin.cometin.cometin_cloud.CometinCloudPreferenceHelper
import host.stjin.cometin.store.BillingHelper
import host.stjin.cometin.utils.StringTools

class SetupCometinCloudActivity : BaseSplitActivity() {

    /**
     * Set to true only in setScanner, after codeScanner is assigned, so onResume and onPause never
     * read the lateinit before it exists.
     */
    private var scanningActive = false
    private lateinit var codeScanner: CodeScanner


    override fun onCreate(savedInstanceState: Bundle?) {
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_setup_cometin_cloud)
        // These flags let the layout draw behind the navigation bar, and setInsets then pads the
        // bottom so the content stays clear of it.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        setTextHtml()

        setInsets()

        val billingHelper = BillingHelper(applicationContext)
        // When access is missing, setButton never runs, so no listener is attached before finish.
        if (billingHelper.hasAccessToCometinCloud()) {
            // Cometin Cloud has been unlocked
            setButton()
        } else {
            Toast.makeText(
                applicationContext,
                applicationContext.getString(R.string.no_access_cometin_cloud_dialog), Toast.LENGTH_LONG
            ).show()
            finish()
        }
    }

    private fun setInsets() {
        val relativeLayout: RelativeLayout = findViewById(R.id.activity_setup_cometin_cloud_RL)
        // The bottom padding is the initial padding plus the bottom system inset, for example 16 +
        // 48 = 64. Starting from the initial value rather than the current one keeps repeated
        // inset passes from adding up.
        relativeLayout.doOnApplyWindowInsets { view: View, windowInsets: WindowInsets, initialPadding: BaseSplitActivity.InitialPadding ->
            view.updatePadding(
                bottom = initialPadding.bottom + windowInsets.systemWindowInsetBottom
            )
        }
    }


    private fun setTextHtml() {
        val subTitle = findViewById<TextView>(R.id.cometin_cloud_setup_subtitle)
        @Suppress("DEPRECATION") // 'fromHtml(String!) -> Spanned' is deprecated
        subTitle.text = Html.fromHtml(this.getString(R.string.cometin_cloud_setup_steps))
        // Without LinkMovementMethod, links in the HTML from the string resource would render but
        // not respond to taps.
        subTitle.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun setButton() {
        val toolbarCancelButton = findViewById<TextView>(R.id.cometin_cloud_setup_button_toolbar)
        toolbarCancelButton.setOnClickListener {
            finish()
        }

        val linkButton = findViewById<MaterialButton>(R.id.cometin_cloud_setup_button_link)
        linkButton.setOnClickListener {
            // Request code 1 is not checked later: onRequestPermissionsResult queries the
            // permission again instead.
            if (ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {

                // Don't have permissions for the camera, request permission.
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
            } else {
                setScanner()
            }
        }




        val noQRcode = findViewById<MaterialButton>(R.id.cometin_cloud_setup_no_qr)
        noQRcode.setOnClickListener {
            // This dialog only gives information; its single button dismisses it.
            val alertDialog: androidx.appcompat.app.AlertDialog = androidx.appcompat.app.AlertDialog.Builder(this).create()
            alertDialog.setTitle(this.getString(R.string.no_qr_code))
            alertDialog.setMessage(this.getString(R.string.no_qr_code_desc))
            alertDialog.setButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.understood)) { dialogInterface, _ ->
                dialogInterface.dismiss()
            }
            // AlertDialog buttons are only available once the dialog is shown, so the colour is
            // set in the show listener.
            alertDialog.setOnShowListener {
                // Set colours after the dialog is shown
                alertDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.grayish))
            }

            alertDialog.show()
        }
    }


    /**
     * Ignores requestCode and grantResults and asks the system for the current camera permission
     * state.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Check if we have camera permissions
        if (ContextCompat.checkSelfPermission(this.applicationContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            // No permissions, show dialog
            noCameraPermissionAlertDialog()
        } else {
            // We got permissions, lets scan
            setScanner()
        }
    }


    private fun noCameraPermissionAlertDialog() {
        // Camera permissions required
        val alertDialog: androidx.appcompat.app.AlertDialog = androidx.appcompat.app.AlertDialog.Builder(this).create()
        alertDialog.setTitle(this.getString(R.string.camera_permissions_required))
        alertDialog.setMessage(this.getString(R.string.camera_permissions_required_desc))
        // The "understood" button asks for the permission again, so each new denial brings this
        // dialog back through onRequestPermissionsResult. The cancel button only dismisses it.
        alertDialog.setButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE, this.getString(R.string.understood)) { _: DialogInterface, _: Int ->
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
        }
        alertDialog.setButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE, this.getString(R.string.cancel)) { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }

        alertDialog.setOnShowListener {
            // Set colours after the dialog is shown
            alertDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.colorAccent))
            alertDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(this, R.color.grayish))
        }

        alertDialog.show()

    }


    private fun setScanner() {
        val scannerView: CodeScannerView = findViewById(R.id.scanner_view)
        // The scanner view becomes visible only here, after the permission is confirmed.
        scannerView.visibility = View.VISIBLE

        // A new CodeScanner is built on every call, so pressing the link button again replaces the
        // earlier instance.
        codeScanner = CodeScanner(this, scannerView)


        // Parameters
        codeScanner.camera = CodeScanner.CAMERA_BACK // or CAMERA_FRONT or specific camera id
        codeScanner.formats = listOf(BarcodeFormat.QR_CODE) // list of type BarcodeFormat
        codeScanner.autoFocusMode = AutoFocusMode.SAFE // or CONTINUOUS
        // In single mode, decoding stops after one result, so each preview start leads to at most
        // one handleResult call.
        codeScanner.scanMode = ScanMode.SINGLE // or CONTINUOUS or PREVIEW
        codeScanner.isAutoFocusEnabled = true // Whether to enable auto focus or not
        codeScanner.isFlashEnabled = false // Whether to enable flash or not

        // Both callbacks are wrapped in runOnUiThread so that the toasts and view changes in
        // handleResult run on the main thread.
        codeScanner.decodeCallback = DecodeCallback { result -> runOnUiThread { handleResult(result.text) } }
        codeScanner.errorCallback = ErrorCallback {
            runOnUiThread {
                Toast.makeText(this, "Camera initialization error: ${it.message}", Toast.LENGTH_LONG).show()
            }
        }

        codeScanner.startPreview()
        scanningActive = true
    }


    override fun onResume() {
        super.onResume()
        if (scanningActive) {
            // Restarts the camera preview after the activity returns to the foreground, but only
            // once a scanner exists.
            codeScanner.startPreview()
        }
    }

    override fun onPause() {
        super.onPause()
        if (scanningActive) {
            // Frees the camera while the activity is paused, and onResume restarts the preview.
            codeScanner.releaseResources()
        }
    }


    /**
     * Expects base64 text that decodes to "host\id\key". For example, "h\<36-char id>\k" splits
     * into three parts. Parts after the third are ignored.
     */
    fun handleResult(rawResult: String) {
        var hostname = ""
        var uuidValidation = ""
        var enc = ""

        // Try to get the data from the qr code. Catch the error if the wanted data is not available
        try {
            // Any exception here is caught below, whether from decoding or from an index past the
            // end when fewer than three parts exist.
            val decodedB64 = StringTools.decodeB64String(rawResult)
            // A Kotlin String delimiter is matched literally, so this splits on one backslash
            // character, not on a regex.
            val splitString = decodedB64.split("\\")
            hostname = splitString[0]
            uuidValidation = splitString[1]
            enc = splitString[2]
        } catch (e: Exception) {
            Toast.makeText(
                applicationContext,
                applicationContext.getString(R.string.invalid_link_qr), Toast.LENGTH_LONG
            ).show()
            // On a bad code the camera is released, but the scanner view stays on screen with no
            // preview running.
            codeScanner.releaseResources()
            return
        }

        // Only the length is checked: 36 is the length of a hyphenated UUID string. The characters
        // themselves are not checked, and the hostname and key are not checked at all.
        if (uuidValidation.length != 36) {
            // invalid, throw error
            Toast.makeText(
                applicationContext,
                applicationContext.getString(R.string.invalid_link_qr), Toast.LENGTH_LONG
            ).show()
            codeScanner.releaseResources()
        } else {
            // valid, continue
            val cometinCloudPreferenceHelper = CometinCloudPreferenceHelper(applicationContext)
            // All four values are written only after the id passes the length check, so a rejected
            // code leaves earlier link data as it was.
            cometinCloudPreferenceHelper.setUUID(uuidValidation)
            cometinCloudPreferenceHelper.setHostName(hostname)
            cometinCloudPreferenceHelper.setLinkDateTime()
            cometinCloudPreferenceHelper.setEncKey(enc)

            Toast.makeText(
                applicationContext,
                applicationContext.getString(R.string.link_successful, hostname), Toast.LENGTH_LONG
            ).show()
            codeScanner.releaseResources()
            // Inflating the layout again replaces the view tree and hides the scanner. The insets
            // and window flags are applied again because they belonged to the old views.
            setContentView(R.layout.activity_setup_cometin_cloud)
            setInsets()
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

            finish()
        }

    }
}
