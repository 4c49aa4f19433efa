/*
 * A span that forwards each click to a SpanClickListener and replaces the default link colour and
 * underline with fixed values.
 */
package com.zoho.quartz.util

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.annotation.ColorInt

/** A clickable span drawn in [textColor], underlined only when asked. */
class CustomClickableSpan(
    @ColorInt private val textColor: Int,
    private val isUnderlineText: Boolean,
    private val listener: SpanClickListener
) : ClickableSpan() {

    interface SpanClickListener {
        fun onSpanClicked(view: View)
    }

    override fun onClick(widget: View) {
        listener.onSpanClicked(widget)
    }

    /**
     * Both values are always overwritten, so the theme's link colour never shows.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.color = textColor
        ds.isUnderlineText = isUnderlineText
    }
}
