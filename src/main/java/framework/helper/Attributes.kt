package framework.helper

import android.graphics.Color

/**
 * The theme colours a list screen hands to its adapter, and whether its rows show ratings.
 */
class Attributes {

    var titleColor: Int = Color.BLACK
    var textColor: Int = Color.BLACK
    var indicatorColor: Int = Color.BLACK
    var sectionColor: Int = Color.BLACK
    var backgroundColor: Int = Color.TRANSPARENT
    var showRating: Boolean = true

    // Java names differ from the properties' setters; Kotlin callers use both forms.
    @JvmName("titleColorOf")
    fun setTitleColor(color: Int) { titleColor = color }

    @JvmName("textColorOf")
    fun setTextColor(color: Int) { textColor = color }

    @JvmName("showRatingOf")
    fun setShowRating(show: Boolean) { showRating = show }
}
