// Stand-in for DraggableView (io.github.hyuwah.draggableviewlib, not served by any registry),
// written from its callers: makes a view follow the finger inside its parent and reports each new
// position to a listener.
package io.github.hyuwah.draggableviewlib

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

object Draggable {
    /** Which edge a released view sticks to; NONE leaves it where it was let go. */
    enum class STICKY { NONE }
}

interface DraggableListener {
    fun onPositionChanged(view: View)
}

object DraggableUtils {
    /**
     * From now on a drag moves [view] (kept inside its parent); every move is reported to
     * [listener]. [animated]: a released view glides to its sticky edge (none with STICKY.NONE).
     */
    @SuppressLint("ClickableViewAccessibility")
    fun makeDraggable(view: View, stickyAxis: Draggable.STICKY, animated: Boolean, listener: DraggableListener?) {
        var dX = 0f
        var dY = 0f
        view.setOnTouchListener { v, event ->
            val parent = v.parent as? View
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dX = v.x - event.rawX
                    dY = v.y - event.rawY
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    var x = event.rawX + dX
                    var y = event.rawY + dY
                    if (parent != null && parent.width > 0) {
                        x = x.coerceIn(0f, (parent.width - v.width).coerceAtLeast(0).toFloat())
                        y = y.coerceIn(0f, (parent.height - v.height).coerceAtLeast(0).toFloat())
                    }
                    v.x = x
                    v.y = y
                    listener?.onPositionChanged(v)
                    true
                }
                MotionEvent.ACTION_UP -> true
                else -> false
            }
        }
    }
}
