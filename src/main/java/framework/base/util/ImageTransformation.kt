package framework.base.util

import android.graphics.Bitmap
import android.widget.ImageView
import com.squareup.picasso.Transformation

object ImageTransformation {

    /**
     * Scales a loaded image to the width of the view, keeping its aspect ratio; an image is kept
     * as it is while the view has no width yet.
     */
    fun getTransformation(imageView: ImageView): Transformation {
        return object : Transformation {

            override fun transform(source: Bitmap): Bitmap {
                val targetWidth = imageView.width
                if (targetWidth <= 0 || source.width <= 0 || targetWidth == source.width) return source
                val targetHeight = (targetWidth.toDouble() * source.height / source.width).toInt().coerceAtLeast(1)
                val result = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, false)
                if (result != source) source.recycle()
                return result
            }

            override fun key(): String = "transformation" + imageView.width
        }
    }
}
