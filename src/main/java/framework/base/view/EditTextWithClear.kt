/*
 * A text field that shows the platform clear icon at its end only while it is enabled, focused and
 * not empty, and empties itself when that icon is tapped. updateClearIcon recomputes this after
 * every text change, focus change and setEnabled, and keeps the other three compound drawables.
 * onTouchEvent treats a finger lifted within the icon's width at the end edge as a tap on the
 * icon.
 */
package framework.base.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

/**
 * An input field with a clear icon at its end while it is enabled, focused and not empty; a tap
 * on the icon empties the field.
 */
class EditTextWithClear @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.editTextStyle) : AppCompatEditText(context, attrs, defStyleAttr) {

    /**
     * Bounds are set here because setCompoundDrawablesRelative draws the drawable with the bounds
     * it already has; when the drawable is missing no icon is shown.
     */
    private val clearIcon: Drawable? = ContextCompat.getDrawable(context, android.R.drawable.ic_menu_close_clear_cancel)?.apply {
        setBounds(0, 0, intrinsicWidth, intrinsicHeight)
    }

    init {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = updateClearIcon()
        })
        setOnFocusChangeListener { _, _ -> updateClearIcon() }
    }

    /**
     * Disabling the field hides the icon at once.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        updateClearIcon()
    }

    private fun updateClearIcon() {
        val show = isEnabled && hasFocus() && !text.isNullOrEmpty()
        val drawables = compoundDrawablesRelative
        setCompoundDrawablesRelative(drawables[0], drawables[1], if (show) clearIcon else null, drawables[3])
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Slot 2 is the end drawable; it is set only while the icon shows, so at other times
        // touches pass through.
        val icon = compoundDrawablesRelative[2]
        if (icon != null && event.action == MotionEvent.ACTION_UP &&
                isOnEnd(event.x, icon.bounds.width())) {
            // Emptying the text runs afterTextChanged, which hides the icon.
            setText("")
            return true
        }
        return super.onTouchEvent(event)
    }

    private fun isOnEnd(x: Float, iconWidth: Int): Boolean {
        // In RTL the end is on the left. Example in LTR: width 400, paddingEnd 16 and icon width
        // 48 count x of 336 or more.
        return if (layoutDirection == LAYOUT_DIRECTION_RTL) x <= paddingStart + iconWidth
        else x >= width - paddingEnd - iconWidth
    }
}
