/*
 * Paints one timeline media item: a filled rounded rectangle holding either a centred, tinted icon
 * (with optional bold suffix text at its lower right) or a centred label. After that it adds the
 * superclass's selection decoration when a touch action mode is set, or otherwise an optional
 * default stroke. `paint` and `bounds` come from SelectableTimelineMediaItemRenderer, and `bounds`
 * is the view's own RectF. `textPaint` is set up again before each text draw, because the suffix
 * and the label use different sizes, colours and boldness.
 */
package com.zoho.quartz.editor.ui.timeline

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.text.TextPaint
import android.view.Gravity
import com.zoho.quartz.editor.ui.GraphicsUtil
import kotlin.math.max

internal open class DefaultTimelineMediaItemRenderer(
        private val mediaItemView: TimelineMediaItemView,
        val properties: TimelineMediaItemUiProperties
) : SelectableTimelineMediaItemRenderer(mediaItemView, properties.selectionUiProperties) {

    /**
     * Starts with label settings, but draw overwrites size, colour and bold every time, so these
     * initial values matter only until the first text draw.
     */
    private val textPaint: TextPaint by lazy {
        TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            textSize = properties.labelTextSize
            color = properties.labelTextColor
        }
    }
    /**
     * Reused on every draw so that no Rect is allocated per frame.
     */
    private val srcRect = Rect()
    private val resultRect = Rect()

    init {
        // Tints the drawable held by properties once, at construction, so anything else using that
        // same drawable is tinted too.
        properties.icon?.colorFilter = PorterDuffColorFilter(properties.labelTextColor, PorterDuff.Mode.SRC_ATOP)
    }

    override fun draw(canvas: Canvas) {
        // An item with zero or negative width is skipped unless a touch action is active, in which
        // case it is still drawn so its selection handles show.
        if (mediaItemView.touchActionMode != null || bounds.width() > 0) {
            canvas.save()
            // Keeps the icon and text from spilling past the item's edges.
            canvas.clipRect(bounds)
            paint.style = Paint.Style.FILL
            paint.color = properties.color

            canvas.drawRoundRect(bounds, properties.cornerRadiusPx, properties.cornerRadiusPx, paint)

            if (properties.icon != null) {
                // The icon is drawn only if it fits with margins on both sides; for example,
                // iconSize 24 and margin 8 need a width of at least 40.
                if (bounds.width() >= properties.iconSize + properties.iconHorizontalMargin * 2) {
                    // Gravity.apply works on integer Rects, so the float bounds are rounded
                    // outward first.
                    bounds.roundOut(srcRect)
                    Gravity.apply(
                        Gravity.CENTER,
                        properties.iconSize,
                        properties.iconSize,
                        srcRect,
                        resultRect
                    )
                    properties.icon.bounds = resultRect
                    properties.icon.draw(canvas)
                    if (!properties.iconSuffix.isNullOrBlank()) {
                        textPaint.textSize = properties.suffixTextSize
                        textPaint.color = properties.suffixTextColor
                        textPaint.isFakeBoldText = true

                        // Anchored at the icon's bottom-right corner, shifted left by
                        // suffixXOffset.
                        GraphicsUtil.drawText(
                            canvas,
                            properties.iconSuffix,
                            (resultRect.right - properties.suffixXOffset).toFloat(),
                            resultRect.bottom.toFloat(),
                            0f,
                            1f,
                            textPaint,
                            (bounds.width() - resultRect.right - properties.minPadding).toInt()
                        )
                    }
                }
            } else if (!properties.label.isNullOrBlank()) {
                textPaint.textSize = properties.labelTextSize
                textPaint.color = properties.labelTextColor
                textPaint.isFakeBoldText = false

                // The measured width centres the label, and max keeps it at least one margin from
                // the left edge. With left 0, width 100, margin 8 and text 120 wide: 50 - 60 =
                // -10, so x becomes 8.
                val textWidth = GraphicsUtil.getLineWidth(properties.label, textPaint)
                GraphicsUtil.drawText(
                    canvas,
                    properties.label,
                    max(
                        bounds.left + properties.iconHorizontalMargin,
                        bounds.centerX() - textWidth / 2
                    ).toFloat(),
                    (bounds.top + bounds.height() / 2).toFloat(),
                    0f,
                    0.5f,
                    textPaint,
                    (bounds.width() - properties.iconHorizontalMargin * 2).toInt()
                )
            }
            // Drops the clip so the selection handles or the stroke can extend outside the item.
            canvas.restore()

            // Selection takes priority, so the default stroke is never drawn while a touch action
            // is active.
            when {
                mediaItemView.touchActionMode != null -> drawSelection(canvas)
                properties.defaultStrokeWidth > 0 -> {
                    val strokeWidth = properties.defaultStrokeWidth
                    val halfStrokeWidth = strokeWidth / 2
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = strokeWidth
                    paint.color = properties.defaultStrokeColor

                    canvas.save()
                    // This steps through the shared view bounds. With stroke 4: the clip runs from
                    // L-4 to R+4; the stroke is centred on L-2..R+2 by T-2..B+2; the last inset
                    // returns the bounds to L..R, T..B. Only the left and right sides show,
                    // because the top and bottom strokes fall outside the clip vertically.
                    // Skipping the last inset would leave the view's bounds changed.
                    bounds.inset(-strokeWidth, 0f)
                    canvas.clipRect(bounds)
                    bounds.inset(halfStrokeWidth, -halfStrokeWidth)
                    canvas.drawRoundRect(bounds, properties.cornerRadiusPx, properties.cornerRadiusPx, paint)
                    bounds.inset(halfStrokeWidth, halfStrokeWidth)
                    canvas.restore()
                }
            }
        }
    }
}
