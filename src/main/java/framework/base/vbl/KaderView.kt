/*
 * Compound tile that inflates kader_view into itself and fills its image and label from the
 * kaderImage and kaderText XML attributes; setText can later replace the label.
 */
package framework.base.vbl

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import framework.base.R

class KaderView : LinearLayout {

    /**
     * Only the XML-inflation constructor exists, so the view cannot be built from code with just a
     * Context.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.kader_view, this)

        val attributes: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.KaderView)

        // An attribute missing from the layout yields null, which leaves the image or the text
        // empty.
        findViewById<ImageView>(R.id.imageViewTeam).setImageDrawable(attributes.getDrawable(R.styleable.KaderView_kaderImage))
        findViewById<TextView>(R.id.textViewTeam).text = attributes.getString(R.styleable.KaderView_kaderText)

        // Releases the TypedArray after both reads; it must not be used afterwards.
        attributes.recycle()
    }

    fun setText(name: String) {
        findViewById<TextView>(R.id.textViewTeam).text = name
    }

}
