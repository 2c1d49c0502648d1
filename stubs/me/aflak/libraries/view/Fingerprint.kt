// Stand-in for the fingerprint library's scanning view (me.aflak.libraries.view.Fingerprint), written
// from this app's callers. authenticate() asks the device's FingerprintManager: without sensor
// hardware or an enrolled finger it reports an error at once; otherwise the sensor's results
// (match, no match, error) reach the callback until cancel().
package me.aflak.libraries.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import me.aflak.libraries.callback.FingerprintCallback

@Suppress("DEPRECATION")
class Fingerprint @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    private var callback: FingerprintCallback? = null
    private var signal: CancellationSignal? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 3 * resources.displayMetrics.density; color = 0xFF757575.toInt() }
    private var scanningColor = 0

    /** The colour resource of the ring drawn while scanning. */
    fun circleScanningColor(colorRes: Int): Fingerprint {
        scanningColor = ContextCompat.getColor(context, colorRes)
        invalidate()
        return this
    }

    fun callback(fingerprintCallback: FingerprintCallback): Fingerprint {
        callback = fingerprintCallback
        return this
    }

    fun authenticate() {
        val manager = context.getSystemService(Context.FINGERPRINT_SERVICE) as FingerprintManager?
        if (manager == null || !manager.isHardwareDetected) {
            callback?.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_HW_NOT_PRESENT, "No fingerprint hardware")
            return
        }
        if (!manager.hasEnrolledFingerprints()) {
            callback?.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_NO_FINGERPRINTS, "No fingerprint enrolled")
            return
        }
        val cancel = CancellationSignal()
        signal = cancel
        invalidate()
        manager.authenticate(null, cancel, 0, object : FingerprintManager.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult?) {
                signal = null
                invalidate()
                callback?.onAuthenticationSucceeded()
            }

            override fun onAuthenticationFailed() {
                callback?.onAuthenticationFailed()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
                signal = null
                invalidate()
                if (!cancel.isCanceled) callback?.onAuthenticationError(errorCode, errString?.toString())
            }
        }, null)
    }

    fun cancel() {
        signal?.cancel()
        signal = null
        invalidate()
    }

    /**
     * Unlike the library's view, which shows a fingerprint image, this stub draws only a grey
     * circle and, while a scan runs, a larger ring in the scanning colour.
     */
    override fun onDraw(canvas: Canvas) {
        val r = minOf(width, height) / 2f - paint.strokeWidth
        canvas.drawCircle(width / 2f, height / 2f, r * 0.5f, paint)
        if (signal != null) {
            val ring = Paint(paint).apply { color = scanningColor }
            canvas.drawCircle(width / 2f, height / 2f, r, ring)
        }
    }
}
