package com.zoho.quartz.editor.ui

import android.graphics.Canvas
import android.text.TextPaint
import android.text.TextUtils

internal object GraphicsUtil {

    fun getLineWidth(text: CharSequence?, paint: TextPaint): Float =
        if (text.isNullOrEmpty()) 0f else paint.measureText(text, 0, text.length)

    /**
     * Draws one line ellipsized to maxWidth. The anchors place the text box relative to (x, y):
     * 0/0 puts its top-left there, 1/1 its bottom-right, 0.5 centres it on that axis.
     */
    fun drawText(
        canvas: Canvas,
        text: CharSequence?,
        x: Float,
        y: Float,
        xAnchor: Float,
        yAnchor: Float,
        paint: TextPaint,
        maxWidth: Int
    ) {
        if (text.isNullOrEmpty() || maxWidth <= 0) return
        val line = TextUtils.ellipsize(text, paint, maxWidth.toFloat(), TextUtils.TruncateAt.END)
        if (line.isEmpty()) return
        val width = paint.measureText(line, 0, line.length)
        val metrics = paint.fontMetrics
        val top = y - (metrics.descent - metrics.ascent) * yAnchor
        canvas.drawText(line, 0, line.length, x - width * xAnchor, top - metrics.ascent, paint)
    }
}
