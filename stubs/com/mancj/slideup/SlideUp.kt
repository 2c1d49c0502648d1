// Stand-in for SlideUp (com.mancj.slideup, not served by any registry), written from its callers:
// a panel view that slides in from its start edge (show) and out of it (hide), can be dragged
// away when gestures are on, and tells its listeners how far it slid and when it (dis)appears.
package com.mancj.slideup

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.MotionEvent
import android.view.View

class SlideUp internal constructor(private val view: View, private val gravity: Int, gestures: Boolean,
                                   startState: State, private val listeners: List<Listener>) {
    enum class State { SHOWED, HIDDEN }

    interface Listener {
        /** Both events at once: onSlide gets the part hidden in percent (0 shown, 100 hidden). */
        abstract class Events : Listener {
            abstract fun onSlide(percent: Float)
            abstract fun onVisibilityChanged(visibility: Int)
        }
    }

    private var dragStart = 0f
    private var dragged = false

    init {
        if (startState == State.HIDDEN) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
        }
        if (gestures) enableGestures()
    }

    val isVisible: Boolean get() = view.visibility == View.VISIBLE

    fun show() = slideTo(0f, View.VISIBLE)

    fun hide() = slideTo(distance(), View.GONE)

    private fun distance(): Float = (if (view.height > 0) view.height else view.measuredHeight).toFloat()

    private fun sign(): Float = if (gravity == Gravity.TOP) -1f else 1f

    private fun slideTo(offset: Float, endVisibility: Int) {
        view.animate().cancel()
        if (endVisibility == View.VISIBLE && view.visibility != View.VISIBLE) {
            view.translationY = distance() * sign()
            view.visibility = View.VISIBLE
            notifyVisibility(View.VISIBLE)
        }
        view.animate().translationY(offset * sign()).setDuration(200)
            .setUpdateListener { notifySlide() }
            .withEndAction {
                notifySlide()
                if (endVisibility == View.GONE && view.visibility != View.GONE) {
                    view.visibility = View.GONE
                    notifyVisibility(View.GONE)
                }
            }.start()
    }

    private fun notifySlide() {
        val d = distance()
        val percent = if (d > 0) (view.translationY * sign() / d * 100f).coerceIn(0f, 100f) else 0f
        listeners.forEach { (it as? Listener.Events)?.onSlide(percent) }
    }

    private fun notifyVisibility(visibility: Int) {
        listeners.forEach { (it as? Listener.Events)?.onVisibilityChanged(visibility) }
    }

    /** A drag towards the start edge moves the panel; let go past a third of it, it hides. */
    @SuppressLint("ClickableViewAccessibility")
    private fun enableGestures() {
        view.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { dragStart = event.rawY; dragged = false; true }
                MotionEvent.ACTION_MOVE -> {
                    val moved = ((event.rawY - dragStart) * sign()).coerceAtLeast(0f)
                    dragged = dragged || moved > 0
                    view.translationY = moved * sign()
                    notifySlide()
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (dragged && view.translationY * sign() > distance() / 3) hide() else show()
                    true
                }
                else -> false
            }
        }
    }
}
