// Stand-in for ColorSeekBar (com.divyanshu.colorseekbar, not served by any registry), written
// from its callers: a bar of colours from black through the hues to white; touching or dragging
// along it picks the colour under the finger and reports it to the listener.
package com.divyanshu.colorseekbar

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class ColorSeekBar(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    interface OnColorChangeListener {
        fun onColorChangeListener(color: Int)
    }

    private val colors = intArrayOf(Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var listener: OnColorChangeListener? = null
    private var position = 1f

    fun setOnColorChangeListener(listener: OnColorChangeListener) {
        this.listener = listener
    }

    /** The colour at [fraction] (0..1) of the bar. */
    fun colorAt(fraction: Float): Int {
        val f = fraction.coerceIn(0f, 1f) * (colors.size - 1)
        val i = f.toInt().coerceAtMost(colors.size - 2)
        val t = f - i
        val a = colors[i]
        val b = colors[i + 1]
        return Color.rgb(
            (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt(),
            (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt(),
            (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt()
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = (32 * resources.displayMetrics.density).toInt()
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSize(h, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val pad = height / 2f
        val bar = RectF(pad, height * 0.35f, width - pad, height * 0.65f)
        paint.shader = LinearGradient(bar.left, 0f, bar.right, 0f, colors, null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(bar, bar.height() / 2, bar.height() / 2, paint)
        paint.shader = null
        paint.color = colorAt(position)
        canvas.drawCircle(bar.left + bar.width() * position, height / 2f, height * 0.4f, paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                val pad = height / 2f
                val span = (width - 2 * pad).coerceAtLeast(1f)
                position = ((event.x - pad) / span).coerceIn(0f, 1f)
                invalidate()
                listener?.onColorChangeListener(colorAt(position))
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
