/*
 * Builds zero-size, unfocusable, translucent overlay window params, anchored to the top, that
 * carry a requested screen orientation.
 */
package host.stjin.cometin_betterrotation.service

import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager

class RotationControlViewParam(type: Int, orientation: Int) : WindowManager.LayoutParams(
    0,
    0,
    type,
    FLAG_NOT_FOCUSABLE,
    PixelFormat.TRANSLUCENT
) {
    init {
        gravity = Gravity.TOP
        screenOrientation = orientation
    }
}
