package framework.base.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView
import kotlin.math.min

/**
 * An image view whose picture fits the view and can be zoomed (pinch, double tap) up to
 * MAX_ZOOM times and moved while zoomed. A touch listener set from outside gets every touch
 * after the zoom handling, and a single tap is a click.
 */
@SuppressLint("ClickableViewAccessibility")
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        AppCompatImageView(context, attrs, defStyleAttr) {

    companion object {
        private const val MAX_ZOOM = 4f
    }

    private val baseMatrix = Matrix()
    private val zoomMatrix = Matrix()
    private var currentZoom = 1f
    private var outsideListener: OnTouchListener? = null
    // false while the super constructor runs (it may set a drawable before the fields exist)
    private var ready = false

    val isZoomed: Boolean
        get() = currentZoom > 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()

        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (isZoomed) setZoom(1f) else zoomBy(2f, e.x, e.y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (!isZoomed) return false
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            keepInView()
            applyMatrix()
            return true
        }
    })

    init {
        super.setScaleType(ScaleType.MATRIX)
        super.setOnTouchListener { view, event ->
            scaleDetector.onTouchEvent(event)
            gestureDetector.onTouchEvent(event)
            // A zoomed picture keeps its moves from a surrounding pager.
            parent?.requestDisallowInterceptTouchEvent(isZoomed || event.pointerCount > 1)
            outsideListener?.onTouch(view, event)
            true
        }
        ready = true
    }

    override fun setOnTouchListener(listener: OnTouchListener?) {
        outsideListener = listener
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (ready) setZoom(1f)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setZoom(1f)
    }

    /** Zooms around the view's centre; 1 shows the whole picture. */
    fun setZoom(scale: Float) {
        fitPicture()
        currentZoom = scale.coerceIn(1f, MAX_ZOOM)
        zoomMatrix.reset()
        zoomMatrix.postScale(currentZoom, currentZoom, width / 2f, height / 2f)
        keepInView()
        applyMatrix()
    }

    private fun zoomBy(factor: Float, focusX: Float, focusY: Float) {
        val zoom = (currentZoom * factor).coerceIn(1f, MAX_ZOOM)
        val change = zoom / currentZoom
        currentZoom = zoom
        zoomMatrix.postScale(change, change, focusX, focusY)
        keepInView()
        applyMatrix()
    }

    private fun fitPicture() {
        baseMatrix.reset()
        val picture = drawable ?: return
        val pictureWidth = picture.intrinsicWidth.toFloat()
        val pictureHeight = picture.intrinsicHeight.toFloat()
        if (width == 0 || height == 0 || pictureWidth <= 0 || pictureHeight <= 0) return
        val scale = min(width / pictureWidth, height / pictureHeight)
        baseMatrix.setScale(scale, scale)
        baseMatrix.postTranslate((width - pictureWidth * scale) / 2f, (height - pictureHeight * scale) / 2f)
    }

    /** A picture smaller than the view stays centred; a larger one leaves no gap at the edges. */
    private fun keepInView() {
        val picture = drawable ?: return
        val bounds = RectF(0f, 0f, picture.intrinsicWidth.toFloat(), picture.intrinsicHeight.toFloat())
        Matrix(baseMatrix).apply { postConcat(zoomMatrix) }.mapRect(bounds)
        zoomMatrix.postTranslate(shift(bounds.left, bounds.right, width.toFloat()), shift(bounds.top, bounds.bottom, height.toFloat()))
    }

    private fun shift(start: Float, end: Float, size: Float): Float = when {
        end - start <= size -> (size - (end - start)) / 2f - start
        start > 0f -> -start
        end < size -> size - end
        else -> 0f
    }

    private fun applyMatrix() {
        imageMatrix = Matrix(baseMatrix).apply { postConcat(zoomMatrix) }
    }
}
