// Stand-in for the PIN pad library's keypad (com.andrognito.pinlockview.PinLockView), written from
// this app's callers: keys 1-9, 0 and delete (each key's tag is its digit, or "delete"). A PIN is
// 4 digits long; each key press tells the listener of the change, a full PIN is passed to
// onComplete, and deleting the last digit calls onEmpty. Keys are ignored once the PIN is full,
// until resetPinLockView() or delete.
package com.andrognito.pinlockview

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

class PinLockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : LinearLayout(context, attrs, defStyleAttr) {

    private val pinLength = 4
    private var pin = ""
    private var listener: PinLockListener? = null
    private var dots: IndicatorDots? = null
    private val keys = ArrayList<TextView>()

    init {
        orientation = VERTICAL
        val rows = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "delete"))
        val pad = (16 * resources.displayMetrics.density).toInt()
        for (row in rows) {
            val line = LinearLayout(context)
            for (k in row) {
                val key = TextView(context)
                key.gravity = Gravity.CENTER
                key.setPadding(pad, pad, pad, pad)
                key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
                if (k.isNotEmpty()) {
                    key.tag = k
                    key.text = if (k == "delete") "\u232B" else k
                    key.setOnClickListener { if (k == "delete") delete() else press(k) }
                    keys.add(key)
                }
                line.addView(key, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            }
            addView(line, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    private fun press(digit: String) {
        if (pin.length >= pinLength) return
        pin += digit
        dots?.filled = pin.length
        listener?.onPinChange(pin.length, pin)
        if (pin.length == pinLength) listener?.onComplete(pin)
    }

    private fun delete() {
        if (pin.isEmpty()) return
        pin = pin.dropLast(1)
        dots?.filled = pin.length
        if (pin.isEmpty()) listener?.onEmpty() else listener?.onPinChange(pin.length, pin)
    }

    fun attachIndicatorDots(indicatorDots: IndicatorDots) {
        dots = indicatorDots
        indicatorDots.pinLength = pinLength
        indicatorDots.filled = pin.length
    }

    fun setTextColor(color: Int) {
        keys.forEach { it.setTextColor(color) }
        dots?.color = color
    }

    fun setPinLockListener(pinLockListener: PinLockListener) {
        listener = pinLockListener
    }

    fun resetPinLockView() {
        pin = ""
        dots?.filled = 0
    }
}
