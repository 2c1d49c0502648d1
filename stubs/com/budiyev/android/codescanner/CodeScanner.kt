// Stand-in for the unserved library Code Scanner (com.budiyev.android.codescanner): only the
// members this app calls. There is no camera here: decodeFrame(bitmap) plays the camera's part,
// handing the scanner one frame, which is decoded with ZXing while the preview runs.
package com.budiyev.android.codescanner

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

fun interface DecodeCallback {
    fun onDecoded(result: Result)
}

fun interface ErrorCallback {
    fun onError(error: Throwable)
}

enum class AutoFocusMode { SAFE, CONTINUOUS }

enum class ScanMode { SINGLE, CONTINUOUS, PREVIEW }

/** The view the preview is shown in; a plain FrameLayout here. */
class CodeScannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr)

class CodeScanner(private val context: Context, private val scannerView: CodeScannerView) {
    var camera: Int = CAMERA_BACK
    var formats: List<BarcodeFormat> = ALL_FORMATS
    var autoFocusMode: AutoFocusMode = AutoFocusMode.SAFE
    var scanMode: ScanMode = ScanMode.SINGLE
    var isAutoFocusEnabled: Boolean = true
    var isFlashEnabled: Boolean = false
    var decodeCallback: DecodeCallback? = null
    var errorCallback: ErrorCallback? = null

    /** True between startPreview() and releaseResources() (or the result of a SINGLE scan). */
    var isPreviewActive: Boolean = false
        private set

    private val mainHandler = Handler(Looper.getMainLooper())

    fun startPreview() {
        isPreviewActive = true
    }

    fun releaseResources() {
        isPreviewActive = false
    }

    /**
     * The camera's part: decodes [frame] while the preview runs and, when it holds a code of one of
     * [formats], hands the result to [decodeCallback] on the main thread (in SINGLE mode the
     * preview then stops). A frame without a code calls nothing. Returns whether a code was found.
     */
    fun decodeFrame(frame: Bitmap): Boolean {
        if (!isPreviewActive || scanMode == ScanMode.PREVIEW) return false
        val result = try {
            val pixels = IntArray(frame.width * frame.height)
            frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
            val source = RGBLuminanceSource(frame.width, frame.height, pixels)
            val reader = MultiFormatReader().apply {
                setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to formats, DecodeHintType.TRY_HARDER to true))
            }
            reader.decode(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: ReaderException) {
            return false
        } catch (e: Exception) {
            errorCallback?.let { callback -> runOnMain { callback.onError(e) } }
            return false
        }
        if (scanMode == ScanMode.SINGLE) isPreviewActive = false
        decodeCallback?.let { callback -> runOnMain { callback.onDecoded(result) } }
        return true
    }

    private fun runOnMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    companion object {
        const val CAMERA_BACK = -1
        const val CAMERA_FRONT = -2
        val ALL_FORMATS: List<BarcodeFormat> = BarcodeFormat.values().toList()
    }
}
