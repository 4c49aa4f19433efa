/*
 * Draws a color swatch as a rounded rectangle inside the padding. Size changes recompute the
 * bounds and the rounded path. Translucent colors are drawn over a pattern drawable clipped to
 * that path, while opaque colors get an optional border instead.
 */
package com.zoho.quartz.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.annotation.ColorInt

internal class ColorCellView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val drawBounds = RectF()
    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    var cornerRadius = QuartzUtil.dpToPxFloat(4f, context)
        set(value) {
            field = value
            // Rebuilding here keeps the clip path's corners in step with the fill, which reads
            // cornerRadius directly.
            rebuildPath()
        }

    var borderWidth = QuartzUtil.dpToPxFloat(1f, context)
    var borderColor: Int = Color.LTGRAY

    private var patternDrawable: AlphaColorDrawable? = null

    @ColorInt
    var color: Int = Color.BLACK
        set(@ColorInt value) {
            field = value
            // Any alpha below 0xff, for example 0x80 in 0x80FF0000, turns the pattern on and the
            // border off.
            hasAlpha = Color.alpha(value) != 0xff
            // The pattern drawable is built once, on the first color assignment, and reused
            // afterwards. It takes the current bounds, as the view may already be laid out.
            if (patternDrawable == null) {
                val patternSize = QuartzUtil.dpToPx(4f, context)
                patternDrawable = AlphaColorDrawable(patternSize)
                patternDrawable?.setBounds(drawBounds.left.toInt(), drawBounds.top.toInt(),
                        drawBounds.right.toInt(), drawBounds.bottom.toInt())
            }
            invalidate()
        }

    private var hasAlpha: Boolean = false

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Padding is subtracted. For example, a 40px-wide view with 4px padding on each side draws
        // from x=4 to x=36.
        drawBounds.set(
            paddingLeft.toFloat(),
            paddingTop.toFloat(),
            width.toFloat() - paddingRight,
            height.toFloat() - paddingBottom
        )
        patternDrawable?.setBounds(drawBounds.left.toInt(), drawBounds.top.toInt(),
                drawBounds.right.toInt(), drawBounds.bottom.toInt())
        rebuildPath()
    }

    private fun rebuildPath() {
        path.reset()
        path.addRoundRect(drawBounds, cornerRadius, cornerRadius, Path.Direction.CW)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        // The pattern is clipped to the rounded path so it does not show past the corners. It is
        // drawn before the fill so that the translucent color lies over it.
        if (hasAlpha) {
            canvas.save()
            canvas.clipPath(path)
            patternDrawable?.draw(canvas)
            canvas.restore()
        }
        paint.style = Paint.Style.FILL
        paint.color = color
        canvas.drawRoundRect(drawBounds, cornerRadius, cornerRadius, paint)

        if (!hasAlpha && hasBorder()) {
            val halfBorderWidth = borderWidth / 2
            // A stroke is centered on its outline, so insetting by half the width keeps it inside
            // the bounds. With a borderWidth of 2px, the rect shrinks by 1px on each side.
            drawBounds.inset(halfBorderWidth, halfBorderWidth)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth
            paint.color = borderColor
            canvas.drawRoundRect(drawBounds, cornerRadius, cornerRadius, paint)
            // Undoing the inset leaves drawBounds intact for the next draw.
            drawBounds.inset(-halfBorderWidth, -halfBorderWidth)
        }
    }

    private fun hasBorder(): Boolean {
        // A zero width or a fully transparent color means no border is drawn.
        return borderWidth > 0f && Color.alpha(borderColor) > 0
    }
}
