/*
 * Paints the whole bounds white, then fills every other square grey, starting odd rows one square
 * later so the colours alternate in both directions.
 */
package com.zoho.quartz.util

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/** A grey and white checkerboard of [patternSizePx] squares that shows through translucent colours. */
internal class AlphaColorDrawable(private val patternSizePx: Int) : Drawable() {

    private val lightPaint = Paint().apply { color = Color.WHITE }
    private val darkPaint = Paint().apply { color = Color.LTGRAY }

    override fun draw(canvas: Canvas) {
        // A size of 0 or less is treated as 1, so both loops always advance.
        val size = patternSizePx.coerceAtLeast(1)
        canvas.drawRect(bounds, lightPaint)
        var row = 0
        var top = bounds.top
        while (top < bounds.bottom) {
            // With size 8, row 0 paints x 0–8 and 16–24 while row 1 paints 8–16 and 24–32.
            var left = bounds.left + if (row % 2 == 0) 0 else size
            while (left < bounds.right) {
                // Squares on the right and bottom edges are cut to the bounds.
                canvas.drawRect(
                    left.toFloat(), top.toFloat(),
                    minOf(left + size, bounds.right).toFloat(), minOf(top + size, bounds.bottom).toFloat(),
                    darkPaint
                )
                left += size * 2
            }
            top += size
            row++
        }
    }

    /**
     * The alpha goes to both paints, so the whole pattern fades together.
     */
    override fun setAlpha(alpha: Int) {
        lightPaint.alpha = alpha
        darkPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        lightPaint.colorFilter = colorFilter
        darkPaint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.OPAQUE
}
