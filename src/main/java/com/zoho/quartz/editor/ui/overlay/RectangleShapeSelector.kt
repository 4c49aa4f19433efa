/*
 * Draws a rectangular selection frame with four square corner handles, and turns a touch point
 * into a move or corner-scale action for a RectShape. Sizes come from dimension resources in
 * screen pixels and are divided by the current zoom, so handles and touch margins keep the same
 * on-screen size at any scale. Drawing and hit testing both read the public flags isOutlineEnabled
 * and isScaleAllowed; with scaling off, no handles are drawn and any hit becomes a translation.
 * The hit tests widen the rectangle in place and shrink it back before returning.
 */
package com.zoho.quartz.editor.ui.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.ContextCompat
import com.zoho.quartz.R
import com.zoho.quartz.editor.model.HorizontalEdge
import com.zoho.quartz.editor.model.RectBoundScaleTransformationData
import com.zoho.quartz.editor.model.RectShape
import com.zoho.quartz.editor.model.Shape
import com.zoho.quartz.editor.model.TransformationData
import com.zoho.quartz.editor.model.TranslationTransformationData
import com.zoho.quartz.editor.model.VerticalEdge
import com.zoho.quartz.editor.ui.TransformationDataProvider

internal class RectangleShapeSelector(context: Context) : TransformationDataProvider {
    private val paintStrokeWidth = context.resources.getDimension(R.dimen.editor_widget_selection_line_size)
    private val secondaryPaintStrokeWidth = context.resources.getDimension(R.dimen.editor_widget_selection_line_size)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = paintStrokeWidth
        color = ContextCompat.getColor(context, R.color.editor_widget_selection_color)
    }
    private val secondaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        strokeWidth = secondaryPaintStrokeWidth
        color = Color.WHITE
    }
    private val handleSize = context.resources.getDimension(R.dimen.editor_widget_selection_handle_size)
    /**
     * Margin around the shape's edges that still counts as a touch, in screen pixels.
     */
    private val handleTouchSize = context.resources.getDimension(R.dimen.editor_widget_selection_handle_touch_area_size)
    var isOutlineEnabled = true
    private var cornerOutlineColor = ContextCompat.getColor(context, R.color.editor_widget_selection_color)
    /**
     * Public so the owner can tint the frame; the handles keep cornerOutlineColor.
     */
    var shapeOutlineColor = ContextCompat.getColor(context, R.color.editor_widget_selection_color)
    var isScaleAllowed = true

    /**
     * Scratch rectangle reused for each handle, so drawing allocates nothing.
     */
    private val rectF = RectF()

    fun draw(bounds: RectF, canvas: Canvas, viewportScale: Float, offset: Float = 0f) {
        // With handleSize 24 and viewportScale 2, each handle is 12 canvas units, which shows as
        // 24 px once the canvas is zoomed.
        val scaledHandleSize = handleSize * (1f / viewportScale)
        paint.strokeWidth = paintStrokeWidth * (1f / viewportScale)
        secondaryPaint.strokeWidth = secondaryPaintStrokeWidth * (1f / viewportScale)
        if (isOutlineEnabled) {
            // The frame and the handles share paint, so its color is set before each use.
            paint.color = shapeOutlineColor
            canvas.drawRect(bounds, paint)
        }
        if (!isScaleAllowed) return
        paint.color = cornerOutlineColor
        // left top corner
        var x = bounds.left - scaledHandleSize / 2 + offset
        var y = bounds.top - scaledHandleSize / 2 + offset
        rectF.left = x
        rectF.top = y
        rectF.right = x + scaledHandleSize
        rectF.bottom = y + scaledHandleSize
        // White fill goes first, then the colored stroke, so the handle hides the frame line under
        // it.
        canvas.drawRect(rectF, secondaryPaint)
        canvas.drawRect(rectF, paint)
        // right top corner
        x = bounds.right - scaledHandleSize / 2 - offset
        y = bounds.top - scaledHandleSize / 2 + offset
        rectF.left = x
        rectF.top = y
        rectF.right = x + scaledHandleSize
        rectF.bottom = y + scaledHandleSize
        canvas.drawRect(rectF, secondaryPaint)
        canvas.drawRect(rectF, paint)
        // left bottom corner
        x = bounds.left - scaledHandleSize / 2 + offset
        y = bounds.bottom - scaledHandleSize / 2 - offset
        rectF.left = x
        rectF.top = y
        rectF.right = x + scaledHandleSize
        rectF.bottom = y + scaledHandleSize
        canvas.drawRect(rectF, secondaryPaint)
        canvas.drawRect(rectF, paint)
        // right bottom corner
        x = bounds.right - scaledHandleSize / 2 - offset
        y = bounds.bottom - scaledHandleSize / 2 - offset
        rectF.left = x
        rectF.top = y
        rectF.right = x + scaledHandleSize
        rectF.bottom = y + scaledHandleSize
        canvas.drawRect(rectF, secondaryPaint)
        canvas.drawRect(rectF, paint)
    }

    /**
     * Throws IllegalArgumentException unless the shape is a RectShape.
     */
    override fun findTransformationAction(shape: Shape, x: Float, y: Float, scaleRatio: Float): TransformationData? {
        if (shape !is RectShape) {
            throw IllegalArgumentException("Rect shape is expected to find transformation action")
        }
        val bounds = shape.areaBounds
        val scaledHandleTouchSize = handleTouchSize * (1 / scaleRatio)
        // Grown in place for the outer test, then shrunk back on both paths before anything else
        // reads it.
        bounds.inset(-scaledHandleTouchSize, -scaledHandleTouchSize)
        if (!bounds.contains(x, y)) {
            bounds.inset(scaledHandleTouchSize, scaledHandleTouchSize)
            return null
        }
        bounds.inset(scaledHandleTouchSize, scaledHandleTouchSize)
        if (!isScaleAllowed) return TranslationTransformationData
        // Left is tested first, so on a shape narrower than two margins, a point in both zones
        // picks the left corner. Example: bounds 100..300 with margin 20 give a left zone of
        // 80..120 and a right zone of 280..320.
        if (x <= bounds.left + scaledHandleTouchSize && bounds.left - scaledHandleTouchSize <= x) {
            // left top corner
            if (y <= bounds.top + scaledHandleTouchSize && bounds.top - scaledHandleTouchSize <= y) {
                return RectBoundScaleTransformationData(VerticalEdge.TOP, HorizontalEdge.LEFT)
            }
            // left bottom corner
            if (y <= bounds.bottom + scaledHandleTouchSize && bounds.bottom - scaledHandleTouchSize <= y) {
                return RectBoundScaleTransformationData(VerticalEdge.BOTTOM, HorizontalEdge.LEFT)
            }
        } else if (x <= bounds.right + scaledHandleTouchSize && bounds.right - scaledHandleTouchSize <= x) {
            // right top corner
            if (y <= bounds.top + scaledHandleTouchSize && bounds.top - scaledHandleTouchSize <= y) {
                return RectBoundScaleTransformationData(VerticalEdge.TOP, HorizontalEdge.RIGHT)
            }
            // right bottom corner
            if (y <= bounds.bottom + scaledHandleTouchSize && bounds.bottom - scaledHandleTouchSize <= y) {
                return RectBoundScaleTransformationData(VerticalEdge.BOTTOM, HorizontalEdge.RIGHT)
            }
        }
        // A point in the margin band away from any corner, such as just outside the middle of an
        // edge, falls through to null.
        if (bounds.contains(x, y)) {
            return TranslationTransformationData
        }
        return null
    }

    /**
     * Same grown-rectangle test as the outer check in findTransformationAction, but with no corner
     * cases; the caller's rectangle is widened and then restored.
     */
    fun isUserActionInBounds(bounds: RectF, x: Float, y: Float, scaleRatio: Float): Boolean {
        val scaledHandleTouchSize = handleTouchSize * (1 / scaleRatio)
        bounds.inset(-scaledHandleTouchSize, -scaledHandleTouchSize)
        if (!bounds.contains(x, y)) {
            bounds.inset(scaledHandleTouchSize, scaledHandleTouchSize)
            return false
        }
        bounds.inset(scaledHandleTouchSize, scaledHandleTouchSize)
        return true
    }
}
