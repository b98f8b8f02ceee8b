/*
 * Passes every touch event to a GestureDetector. Its inner listener accepts onDown so that the
 * rest of the gesture keeps arriving. onFling then picks the dominant axis and calls a callback
 * only when both distance and speed pass their thresholds. onTouch returns true for the down event
 * and for a fling that fired a swipe.
 */
package framework.helper

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

/**
 * A touch listener that reports flings as swipes in their main direction; override the
 * onSwipe* calls of interest. Short or slow moves are no swipes.
 */
open class OnSwipeTouchListener(context: Context?) : View.OnTouchListener {

    companion object {
        /**
         * Minimum distance in pixels along the dominant axis.
         */
        private const val SWIPE_THRESHOLD = 100
        /**
         * Minimum speed in pixels per second. For example, a 150 px move right at 300 px/s calls
         * onSwipeRight, while an 80 px move calls nothing.
         */
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }

    private val gestureDetector = GestureDetector(context, GestureListener())

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return gestureDetector.onTouchEvent(event)
    }

    open fun onSwipeRight() {}

    open fun onSwipeLeft() {}

    open fun onSwipeTop() {}

    open fun onSwipeBottom() {}

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {

        /**
         * Returning true claims the down event. Otherwise onTouch returns false and the view stops
         * receiving the moves and the fling.
         */
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // e1 can be null when the detector did not see the down event, so no distance can be
            // measured.
            if (e1 == null) return false
            val diffX = e2.x - e1.x
            val diffY = e2.y - e1.y
            // Equal horizontal and vertical distances fall to the vertical branch. Screen y grows
            // downward, so a positive diffY means a swipe toward the bottom.
            if (abs(diffX) > abs(diffY)) {
                if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) onSwipeRight() else onSwipeLeft()
                    return true
                }
            } else if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                if (diffY > 0) onSwipeBottom() else onSwipeTop()
                return true
            }
            return false
        }
    }
}
