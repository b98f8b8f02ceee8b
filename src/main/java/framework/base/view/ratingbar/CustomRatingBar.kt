package framework.base.view.ratingbar

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatRatingBar

/**
 * Shows a rating of 0 to 5 stars in halves, in the small indicator style; it takes no input.
 */
class CustomRatingBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.ratingBarStyleSmall) : AppCompatRatingBar(context, attrs, defStyleAttr) {

    init {
        numStars = 5
        stepSize = 0.5f
        setIsIndicator(true)
    }

    fun setStar(star: Float) {
        rating = star
    }
}
