/*
 * Shows a progress bar while Glide loads an image URL into one ImageView, and hides it on either
 * outcome; the listener only toggles the bar and leaves the drawing to Glide.
 */
package framework.base

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

/**
 * Loads an image URL into the view with Glide, showing the progress bar until the image or the
 * failure arrives.
 */
class GlideImageLoader(private val imageView: ImageView, private val progressBar: ProgressBar?) {

    fun load(url: String?, options: RequestOptions) {
        // The bar shows before the request starts; a null progress bar is skipped.
        progressBar?.visibility = View.VISIBLE
        Glide.with(imageView)
            .load(url)
            .apply(options)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    progressBar?.visibility = View.GONE
                    // Returning false lets Glide go on and set the failure (the error drawable, if
                    // the options give one) into the ImageView as usual.
                    return false
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    progressBar?.visibility = View.GONE
                    // False again, so Glide still puts the drawable into the ImageView; the
                    // listener only hides the bar.
                    return false
                }
            })
            .into(imageView)
    }
}
