/*
 * Builds a rounded background shape behind the lines of a text Layout and paints it as a fill, a
 * stroke or both. draw rebuilds the shape only while the invalidate flag is set. A rebuild makes
 * one rectangle per line and widens each by a corner radius. It then snaps nearby edges of
 * neighbouring lines together, so the outline steps cleanly, and adds all rectangles to one path
 * whose CornerPathEffect rounds the corners. invalidateOutline sets the flag again, and
 * invalidatePaint picks the fill colour, so the style should be set before it.
 */
package com.zoho.quartz.util.text

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import androidx.annotation.ColorInt
import com.zoho.quartz.util.QuartzUtil
import com.zoho.quartz.util.graphics.CornerPath
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class TextHighlighter constructor(
    private val context: Context
) {
    /**
     * Corner radius as a fraction of text size: 48px text gives a 15.84px radius, and edges within
     * 1.5 times that (23.76px) are merged.
     */
    private val radiusFactor = 0.33f

    /**
     * Radius of the current CornerPathEffect; it starts at 0, so the first rebuild creates an
     * effect whenever the radius exceeds 0.1.
     */
    private var lastRadius: Float = 0f

    private var invalidate: Boolean = true
    /**
     * Per-line rectangles reused across rebuilds, trimmed or extended to the layout's line count
     * so only new lines allocate.
     */
    private val lineBounds: ArrayList<RectF> = ArrayList()
    private val path = CornerPath()
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    @ColorInt
    var currentTextColor: Int = Color.BLACK
        private set

    @ColorInt
    private var fillColor: Int = Color.WHITE

    @ColorInt
    private var strokeColor: Int = Color.BLACK

    private var strokeWidth: Float = 1.5f.dpToPxFloat(context)
    private var fillAlpha: Int = 255

    private var style: Style = Style.FILL

    /**
     * Lines narrower than 1dp count as blank: they are not widened and are skipped when edges are
     * merged.
     */
    private val minLineWidth: Float
        get() = 1f.dpToPxFloat(context)

    fun setStyle(style: Style) {
        this.style = style
    }

    fun setStrokeColor(@ColorInt strokeColor: Int) {
        this.strokeColor = strokeColor
    }

    fun setFillAlpha(fillAlpha: Int) {
        this.fillAlpha = fillAlpha
    }

    fun invalidatePaint(@ColorInt textColor: Int) {
        this.currentTextColor = textColor
        // TRANSPARENT_FILL picks one of two parsed colours, depending on whether the text is
        // white; other styles use black behind white text and white behind any other colour.
        this.fillColor = when {
            style == Style.TRANSPARENT_FILL && textColor == Color.WHITE -> Color.parseColor("#c00a0a0a")
            style == Style.TRANSPARENT_FILL -> Color.parseColor("#c0f4f4f4")
            textColor == Color.WHITE -> Color.BLACK
            else -> Color.WHITE
        }
    }

    fun draw(canvas: Canvas, layout: Layout, drawBounds: RectF, textSize: Float) {
        // NONE draws nothing and leaves the cached shape, including any pending rebuild,
        // untouched.
        if (style == Style.NONE) return
        // Adjust for padding
        canvas.save()
        canvas.translate(drawBounds.left, drawBounds.top)

        if (invalidate) {
            // Determine a reasonable radius based on text size
            val radius = textSize * radiusFactor
            val mergeThreshold = radius * 1.5f
            val lineCount = layout.lineCount

            // Cleared before rebuilding, so the path is recomputed again only after
            // invalidateOutline.
            invalidate = false
            path.rewind()

            // Removes from the end, or appends empty rectangles, until the sizes match; a layout
            // with zero lines empties the list.
            if (lineBounds.size != lineCount) {
                if (lineBounds.size > lineCount) {
                    do {
                        lineBounds.removeLast()
                    } while (lineBounds.size != lineCount)
                } else {
                    for (i in lineBounds.size until lineCount) lineBounds.add(RectF())
                }
            }

            for (i in 0..<lineCount) {
                // Spans the line's text from left to right over its full height plus 1.5dp; that
                // extra height only survives where the bottom is not reset to the next line's top
                // below.
                val current = lineBounds[i]
                // Use each line's own width
                current.set(
                    layout.getLineLeft(i),
                    layout.getLineTop(i).toFloat(),
                    layout.getLineRight(i),
                    layout.getLineBottom(i) + 1.5f.dpToPxFloat(context)
                )

                if (current.width() > minLineWidth) {
                    // Widening by the radius on both sides leaves room for the rounded corners;
                    // with 16px left padding, for example, left is clamped to -16, the view's left
                    // edge.
                    current.inset(-radius, 0f)
                    // Clamp horizontal bounds to the drawable area
                    current.left = current.left.coerceAtLeast(-1 * drawBounds.left)
                    current.right = current.right.coerceAtMost(drawBounds.right + drawBounds.left)
                } else {
                    // A blank line between two others copies the previous line's span, so the
                    // highlight does not break; a blank first or last line collapses to zero width
                    // and is left out of the path.
                    if (i > 0 && i + 1 < lineCount) {
                        // For blank lines in between, inherit from previous for spacing
                        current.left = lineBounds[i - 1].left
                        current.right = lineBounds[i - 1].right
                    } else {
                        // Otherwise collapse blank lines
                        current.right = current.left
                    }
                }

                // Closes the gap left by line spacing by stretching the previous non-empty
                // rectangle down to this line's top.
                if (i > 0 && lineBounds[i - 1].width() > 0f) {
                    lineBounds[i - 1].bottom = current.top
                }
            }

            val lineBoundsCount = lineBounds.size

            for (i in 1..<lineBoundsCount) {
                val previousLine = lineBounds[i - 1]
                val currentLine = lineBounds[i]
                // For each adjacent pair of non-blank lines, a left or right edge within
                // mergeThreshold of its neighbour's is moved to the outer of the two; rights at
                // 200 and 190 with a 23.76 threshold both become 200.
                if (previousLine.width() < minLineWidth || currentLine.width() < minLineWidth) continue

                var determined = false

                if (abs(previousLine.left - currentLine.left) < mergeThreshold) {
                    previousLine.left = min(currentLine.left, previousLine.left)
                    currentLine.left = previousLine.left
                    determined = true
                }

                if (abs(previousLine.right - currentLine.right) < mergeThreshold) {
                    previousLine.right = max(currentLine.right, previousLine.right)
                    currentLine.right = previousLine.right
                    determined = true
                }

                // Moving edges outward can bring an earlier pair within range, so every pair from
                // here back to the first line is checked again.
                if (determined) {
                    for (j in i downTo 1) {
                        val prevLine = lineBounds[j - 1]
                        val currLine = lineBounds[j]
                        if (prevLine.width() < minLineWidth || currLine.width() < minLineWidth) {
                           continue
                        }
                        if (abs(prevLine.left - currLine.left) < mergeThreshold) {
                            prevLine.left = min(currLine.left, prevLine.left)
                            currLine.left = prevLine.left
                        }

                        if (abs(prevLine.right - currLine.right) < mergeThreshold) {
                            prevLine.right = max(currLine.right, prevLine.right)
                            currLine.right = prevLine.right
                        }
                    }
                }
            }

            for (bounds in lineBounds) {
                if (bounds.width() == 0f) continue

                path.addRect(bounds, Path.Direction.CW)
            }

            path.closePath()

            // A new CornerPathEffect is made only when the radius moves by more than 0.1px; since
            // the radius follows text size, rebuilds at the same size reuse the effect.
            if (abs(
                    lastRadius - radius
                ) > 0.1f
            ) {
                paint.pathEffect = CornerPathEffect(radius)
                lastRadius = radius
            }
        }

        if (style == Style.FILL || style == Style.TRANSPARENT_FILL || style == Style.FILL_STROKE) {
            paint.color = fillColor
            // Set after the colour, because setting a colour replaces the alpha. fillAlpha scales
            // the alpha in fillColor, so the translucent fills stay translucent.
            paint.alpha = Color.alpha(fillColor) * fillAlpha / 255
            paint.style = Paint.Style.FILL
            canvas.drawPath(path, paint)
        }

        // For FILL_STROKE the stroke is drawn after the fill, so it sits on top; its width is the
        // 1.5dp set at construction, in strokeColor, which starts as black.
        if (style == Style.STROKE || style == Style.FILL_STROKE) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            paint.color = strokeColor
            canvas.drawPath(path, paint)
        }
        canvas.restore()
    }

    fun invalidateOutline() {
        invalidate = true
    }

    private fun Float.dpToPxFloat(context: Context): Float = QuartzUtil.dpToPxFloat(this, context)

    enum class Style {
        FILL,
        TRANSPARENT_FILL,
        FILL_STROKE,
        STROKE,
        NONE
    }
}
