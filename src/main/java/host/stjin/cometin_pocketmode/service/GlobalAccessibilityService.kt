/*
 * An accessibility service that can draw a full-screen overlay with a single unlock button above
 * other apps. Its companion instance is set when the system connects the service, which lets other
 * code reach createOverlay and removeOverlay. Each tap on the button counts up, and the seventh
 * tap removes the overlay and sets PocketModeService's unlockedThisSession flag. removeOverlay
 * also clears that service's overlayVisible flag.
 */
package host.stjin.cometin_pocketmode.service

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.Button
import host.stjin.cometin.utils.log.Log
import host.stjin.cometin_pocketmode.R

class GlobalAccessibilityService : AccessibilityService() {

    private var mLayout: View? = null
    private var wm: WindowManager? = null
    /**
     * Counts button taps on the current overlay and is reset to zero whenever the overlay is
     * removed.
     */
    private var amountOfTaps = 0


    /**
     * Holds the instance of this singleton
     */
    companion object {
        /**
         * Stays null until onServiceConnected runs.
         */
        var instance: GlobalAccessibilityService? = null
    }


    override fun onAccessibilityEvent(event: AccessibilityEvent) {

    }

    override fun onInterrupt() {}

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }


    fun createOverlay() {
        Log.out(applicationContext, "createOverlay()", "cometin_pocketmode", "Creating overlay...", false)
        // Create your overlay view
        wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val li = getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        mLayout = li.inflate(R.layout.modulepocketmode_overlay, null)
        mLayout?.findViewById<Button>(R.id.pocketmode_overlay_button)?.text = applicationContext.resources.getString(R.string.unlock)

        mLayout?.findViewById<Button>(R.id.pocketmode_overlay_button)?.setOnClickListener {

            // Worked case: taps one to six show 6, 5, 4, 3, 2 and 1 taps remaining and raise the
            // count to 6. The seventh tap then passes this check and unlocks.
            if (amountOfTaps > 5) {
                removeOverlay()
                PocketModeService.PocketModeService.unlockedThisSession = true
                amountOfTaps = 0
            } else {
                mLayout?.findViewById<Button>(R.id.pocketmode_overlay_button)?.text =
                    applicationContext.resources.getString(
                        R.string.__more_taps_to_unlock,
                        6 - amountOfTaps
                    )
                amountOfTaps++
            }
        }

        // Layout parameter
        val params = WindowManager.LayoutParams()
        // The accessibility overlay window type lets this service draw above other apps from its
        // own context.
        params.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
        params.format = PixelFormat.TRANSLUCENT
        params.flags = (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                or WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Matching the parent in both directions makes the overlay cover the whole screen.
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        params.gravity = Gravity.TOP

        wm?.addView(mLayout, params)
        // Returning false leaves touch events unconsumed by this listener, so they still reach the
        // button.
        mLayout?.setOnTouchListener { _, _ -> false }
    }

    fun removeOverlay() {
        // The counter and PocketModeService's overlay flag are reset before removal, so they update
        // even when the view is not attached.
        amountOfTaps = 0
        PocketModeService.PocketModeService.overlayVisible = false
        // removeViewImmediate throws when the view is not attached, for example when removal runs
        // twice, and the exception is only logged.
        try {
            wm?.removeViewImmediate(mLayout)
        } catch (e: Exception) {
            Log.out(
                applicationContext,
                "removeOverlay()",
                "cometin_pocketmode",
                "not attached to window manager == $e",
                false
            )
        }
    }
}
