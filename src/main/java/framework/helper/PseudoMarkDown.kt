/*
 * Builds one SpannableStringBuilder line by line. For each line the headline prefix is stripped,
 * the plain text between inline matches is copied, and each match is replaced by its inner text
 * with a span. Headline spans then cover the whole line. Finally the text is set, and link
 * handling is enabled only if a link was added.
 */
package framework.helper

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView

/**
 * The small markup of remote texts: a line starting with "# " is a headline (bold, larger, in
 * the highlight colour), **bold**, *italic*, [label](url) a link in the highlight colour that
 * opens the url, and a written "\n" a line break. A highlight colour of -1 (unset) leaves the
 * text colour.
 */
object PseudoMarkDown {

    /**
     * Groups are label, url, bold and italic; a url has no ")" or blanks. Links are tried first
     * and "**" before "*", so "**a**" is bold, not italic with stars. Lazy quantifiers make "*a*
     * and *b*" two separate italics.
     */
    private val INLINE = Regex("""\[([^\]]+)]\(([^)\s]+)\)|\*\*(.+?)\*\*|\*(.+?)\*""")

    fun style_psudomarkdown_TextView(text: String, textView: TextView, highlightColor: Int, context: Context) {
        val builder = SpannableStringBuilder()
        var hasLinks = false
        // A written backslash-n becomes a real line break before splitting, so "a\\nb" yields the
        // lines "a" and "b".
        val lines = text.replace("\\n", "\n").split("\n")
        lines.forEachIndexed { index, raw ->
            val headline = raw.startsWith("# ")
            val lineStart = builder.length
            val line = if (headline) raw.removePrefix("# ") else raw
            var position = 0
            for (match in INLINE.findAll(line)) {
                builder.append(line, position, match.range.first)
                val start = builder.length
                // Groups of the alternatives that did not match destructure to "", which the
                // checks below rely on.
                val (label, url, bold, italic) = match.destructured
                when {
                    // All three groups need at least one character, so a non-empty group
                    // identifies the alternative that matched; italic is the only one left.
                    label.isNotEmpty() -> {
                        builder.append(label)
                        builder.setSpan(LinkSpan(url, highlightColor, context), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        hasLinks = true
                    }
                    bold.isNotEmpty() -> {
                        builder.append(bold)
                        builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    else -> {
                        builder.append(italic)
                        builder.setSpan(StyleSpan(Typeface.ITALIC), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                // range.last is inclusive, so the copying resumes just after the closing bracket
                // or star.
                position = match.range.last + 1
            }
            builder.append(line, position, line.length)
            // An empty headline such as "# " gets no spans, since a zero-length
            // SPAN_EXCLUSIVE_EXCLUSIVE span is rejected. Bold and size are added over any inline
            // spans already in the line.
            if (headline && builder.length > lineStart) {
                builder.setSpan(StyleSpan(Typeface.BOLD), lineStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(RelativeSizeSpan(1.3f), lineStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (highlightColor != -1) {
                    builder.setSpan(ForegroundColorSpan(highlightColor), lineStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            // Breaks go only between lines, so the text gains no trailing empty line.
            if (index < lines.size - 1) builder.append("\n")
        }
        textView.text = builder
        // Without LinkMovementMethod the TextView never calls the spans' onClick.
        if (hasLinks) textView.movementMethod = LinkMovementMethod.getInstance()
    }

    /** Not a URLSpan, so Linkify, which replaces URLSpans, keeps it. */
    class LinkSpan(val url: String, private val color: Int, private val context: Context) : ClickableSpan() {

        override fun onClick(widget: View) {
            // NEW_TASK is added because the context need not be an activity.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // With -1 the colour set by super stays.
            if (color != -1) ds.color = color
        }
    }
}
