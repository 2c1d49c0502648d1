// Stand-in for the fingerprint library's enrolment dialog (me.aflak.libraries.dialog.FingerprintDialog),
// written from this app's callers: a dialog with the given title and message that listens to the
// device's fingerprint sensor. A matching finger closes it with onAuthenticationSucceeded; the
// cancel button, or a sensor error (locked out, hardware gone), closes it with onAuthenticationCancel.
package me.aflak.libraries.dialog

import android.content.Context
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import androidx.appcompat.app.AlertDialog
import me.aflak.libraries.callback.FingerprintDialogCallback

@Suppress("DEPRECATION")
class FingerprintDialog private constructor(private val context: Context) {

    private var title: String? = null
    private var message: String? = null
    private var callback: FingerprintDialogCallback? = null

    companion object {
        @JvmStatic
        fun initialize(context: Context): FingerprintDialog = FingerprintDialog(context)
    }

    fun title(title: String): FingerprintDialog { this.title = title; return this }

    fun message(message: String): FingerprintDialog { this.message = message; return this }

    fun callback(callback: FingerprintDialogCallback): FingerprintDialog { this.callback = callback; return this }

    fun show() {
        val signal = CancellationSignal()
        var done = false
        lateinit var dialog: AlertDialog
        fun finish(succeeded: Boolean) {
            if (done) return
            done = true
            signal.cancel()
            dialog.dismiss()
            if (succeeded) callback?.onAuthenticationSucceeded() else callback?.onAuthenticationCancel()
        }
        dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setNegativeButton(android.R.string.cancel) { _, _ -> finish(false) }
            .create()
        dialog.show()
        val manager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
        if (manager == null || !manager.isHardwareDetected || !manager.hasEnrolledFingerprints()) {
            finish(false)
            return
        }
        manager.authenticate(null, signal, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) = finish(true)
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) = finish(false)
        }, null)
    }
}
