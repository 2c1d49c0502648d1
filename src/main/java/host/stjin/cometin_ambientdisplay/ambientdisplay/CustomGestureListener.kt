/*
 * Turns raw touches into six abstract callbacks that a subclass implements: single tap, double tap
 * and a swipe in one of four directions. A GestureDetector feeds this listener. onDown claims
 * every gesture so that later tap and fling events arrive. onFling measures the angle from the
 * fling's start point to its end point, maps it to a Direction, and returns that swipe handler's
 * result.
 */
package host.stjin.cometin_ambientdisplay.ambientdisplay

import android.view.GestureDetector
import android.view.MotionEvent
import kotlin.math.PI
import kotlin.math.atan2

abstract class CustomGestureListener: GestureDetector.SimpleOnGestureListener() {
    abstract fun onTouch(): Boolean
    abstract fun onDoubleTap(): Boolean
    abstract fun onSwipeRight(): Boolean
    abstract fun onSwipeLeft(): Boolean
    abstract fun onSwipeUp(): Boolean
    abstract fun onSwipeDown(): Boolean

    override fun onDown(e: MotionEvent?): Boolean {
        return true
    }
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean{
        onTouch()
        return super.onSingleTapConfirmed(e)
    }
    override fun onDoubleTap(e: MotionEvent?):Boolean{
        onDoubleTap()
        return super.onDoubleTap(e)
    }
    override fun onFling( e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean{
        val direction = getDirection(e1.x, e1.y, e2.x, e2.y)
        return when (direction) {
            Direction.Up -> onSwipeUp()
            Direction.Down -> onSwipeDown()
            Direction.Left -> onSwipeLeft()
            Direction.Right -> onSwipeRight()
        }
    }
    enum class Direction {
        Up,
        Down,
        Left,
        Right;
        companion object {
            /**
             * Ranges are half-open degrees: [45,135) is Up, [0,45) or [315,360) is Right,
             * [225,315) is Down, and everything left over, [135,225), is Left.
             */
            fun fromAngle(angle: Double): Direction {
                return when {
                    inRange(angle, 45f, 135f) -> Up
                    inRange(angle, 0f, 45f) || inRange(angle, 315f, 360f) -> Right
                    inRange(angle, 225f, 315f) -> Down
                    else -> Left
                }
            }
            private fun inRange(angle: Double, init: Float, end: Float): Boolean {
                return angle >= init && angle < end
            }
        }
    }
    private fun getDirection(downX: Float, downY: Float, upX: Float, upY: Float): Direction {
        val angle = getAngle(downX, downY, upX, upY)
        return Direction.fromAngle(angle)
    }
    private fun getAngle(downX: Float, downY: Float, upX: Float, upY: Float): Double {
        // The y difference is reversed because screen y grows downward. Adding PI, then 180
        // degrees, then taking modulo 360 gives the plain atan2 angle in [0,360). For example,
        // from (100,200) to (100,100): atan2(100,0) is PI/2, plus PI gives 270, plus 180 gives
        // 450, and modulo 360 gives 90, which is Up.
        val rad = atan2((downY - upY).toDouble(), (upX - downX).toDouble()) + PI
        return (rad * 180 / PI + 180) % 360
    }
}
