/*
 * Renders a text glyph as a drawable. The constructor fixes a pixel size and a centred,
 * anti-aliased paint. Each draw resizes the text to the current bounds and centres the glyph in
 * them.
 */
package com.zoho.creator.ui.base

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.TypedValue

/** Draws an icon glyph (a short text) centred in a square of [sizeDp] dp, in [color]. */
class FontIconDrawable(context: Context?, private val glyph: String, sizeDp: Int, color: Int) : Drawable() {

    /**
     * Without a context, the dp value is used as pixels unchanged.
     */
    private val sizePx: Int = if (context != null) {
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDp.toFloat(), context.resources.displayMetrics).toInt()
    } else {
        sizeDp
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textAlign = Paint.Align.CENTER
        textSize = sizePx.toFloat()
    }

    private val textBounds = Rect()

    override fun draw(canvas: Canvas) {
        val area = bounds
        // The text size follows the smaller side of the bounds, and empty bounds fall back to
        // sizePx.
        paint.textSize = minOf(area.width(), area.height()).toFloat().takeIf { it > 0 } ?: sizePx.toFloat()
        paint.getTextBounds(glyph, 0, glyph.length, textBounds)
        // Offsetting by the glyph's own centre, rather than its baseline, centres it vertically.
        // For example, a glyph spanning -20 to 0 around the baseline gets y = centre + 10.
        val y = area.exactCenterY() - textBounds.exactCenterY()
        canvas.drawText(glyph, area.exactCenterX(), y, paint)
    }

    override fun getIntrinsicWidth() = sizePx

    override fun getIntrinsicHeight() = sizePx

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
