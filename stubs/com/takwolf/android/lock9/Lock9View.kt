// Stand-in for the pattern lock library (com.takwolf.android.lock9.Lock9View), written from this
// app's callers: a 3x3 grid of nodes numbered 1-9 row by row. A finger drawn over the view connects
// each node it passes (once each); every new node is reported with the nodes so far, and lifting
// the finger reports the whole gesture, after which the grid clears.
package com.takwolf.android.lock9

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class Lock9View @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    interface GestureCallback {
        fun onNodeConnected(numbers: IntArray)
        fun onGestureFinished(numbers: IntArray)
    }

    private var callback: GestureCallback? = null
    private val connected = ArrayList<Int>()
    private var fingerX = 0f
    private var fingerY = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF757575.toInt(); strokeWidth = 4 * resources.displayMetrics.density }

    fun setGestureCallback(gestureCallback: GestureCallback) {
        callback = gestureCallback
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val side = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) w else minOf(w, MeasureSpec.getSize(heightMeasureSpec))
        setMeasuredDimension(w, side)
    }

    private fun cell() = minOf(width, height) / 3f
    private fun left() = (width - cell() * 3) / 2
    private fun top() = (height - cell() * 3) / 2
    private fun centerX(node: Int) = left() + cell() * ((node - 1) % 3 + 0.5f)
    private fun centerY(node: Int) = top() + cell() * ((node - 1) / 3 + 0.5f)

    /** The node whose circle (radius 0.35 of a cell) holds the point, or 0. */
    private fun nodeAt(x: Float, y: Float): Int {
        val r = cell() * 0.35f
        for (node in 1..9) {
            val dx = x - centerX(node)
            val dy = y - centerY(node)
            if (dx * dx + dy * dy <= r * r) return node
        }
        return 0
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        fingerX = event.x
        fingerY = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val node = nodeAt(event.x, event.y)
                if (node != 0 && !connected.contains(node)) {
                    connected.add(node)
                    callback?.onNodeConnected(connected.toIntArray())
                }
            }
            MotionEvent.ACTION_UP -> {
                if (connected.isNotEmpty()) callback?.onGestureFinished(connected.toIntArray())
                connected.clear()
            }
            MotionEvent.ACTION_CANCEL -> connected.clear()
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val r = cell() * 0.12f
        for (node in 1..9) {
            paint.style = if (connected.contains(node)) Paint.Style.FILL else Paint.Style.STROKE
            canvas.drawCircle(centerX(node), centerY(node), r, paint)
        }
        for (i in 1 until connected.size) {
            canvas.drawLine(centerX(connected[i - 1]), centerY(connected[i - 1]), centerX(connected[i]), centerY(connected[i]), paint)
        }
        if (connected.isNotEmpty()) {
            canvas.drawLine(centerX(connected.last()), centerY(connected.last()), fingerX, fingerY, paint)
        }
    }
}
