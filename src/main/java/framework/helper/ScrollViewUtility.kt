package framework.helper

import android.os.Build
import android.widget.EdgeEffect
import android.widget.ScrollView

object ScrollViewUtility {

    /** Colours the glow a ScrollView shows at its top and bottom edges when pulled. */
    fun setEdgeGlowColor(scrollView: ScrollView, color: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            scrollView.setEdgeEffectColor(color)
            return
        }
        for (name in listOf("mEdgeGlowTop", "mEdgeGlowBottom")) {
            try {
                val field = ScrollView::class.java.getDeclaredField(name)
                field.isAccessible = true
                (field.get(scrollView) as EdgeEffect?)?.color = color
            } catch (e: Exception) {
                // no such field on this Android version: the glow keeps its colour
            }
        }
    }
}
