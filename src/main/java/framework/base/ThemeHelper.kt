package framework.base

import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

/*
 * Apply theme values (ConfigChain) to views. A colour of -1 is an unset theme colour and leaves
 * the view as it is.
 */

fun setBackgroundImage(imageView: ImageView, drawable: Drawable) {
    imageView.setImageDrawable(drawable)
}

@JvmName("setBackgroundImageOf")
fun ImageView.setBackgroundImage(drawable: Drawable) = setBackgroundImage(this, drawable)

fun setBackgroundColor(view: View, color: Int) {
    if (color != -1) view.setBackgroundColor(color)
}

// A member of View has this name, so callers import it under another name
// (setThemeBackgroundColor).
@JvmName("setBackgroundColorOf")
fun View.setBackgroundColor(color: Int) = setBackgroundColor(this, color)

fun setTextColor(textView: TextView, color: Int) {
    if (color != -1) textView.setTextColor(color)
}

/** Every TextView under the group, at any depth (buttons included). */
fun setTextColorTextViewAll(viewGroup: ViewGroup, color: Int) {
    for (i in 0 until viewGroup.childCount) {
        val child = viewGroup.getChildAt(i)
        if (child is TextView) setTextColor(child, color)
        else if (child is ViewGroup) setTextColorTextViewAll(child, color)
    }
}
