/*
 * The shared stroke setup and the outline widgets for rectangles and ovals. The oval widget reuses
 * the rectangle's drawing, hit test and selector and replaces only the final draw call.
 */
package com.zoho.quartz.editor.ui.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import com.zoho.quartz.R
import com.zoho.quartz.editor.model.ShapeOverlay
import com.zoho.quartz.editor.model.Stroke
import com.zoho.quartz.editor.ui.TransformationDataProvider
import com.zoho.quartz.util.QuartzUtil

/**
 * Sets a stroke paint from the overlay's stroke: colour, width in dp and solid or dashed line.
 */
internal fun Paint.applyStroke(stroke: Stroke, context: Context) {
    style = Paint.Style.STROKE
    color = stroke.strokeColor
    // The width is stored in dp and converted to pixels here.
    strokeWidth = QuartzUtil.dpToPxFloat(stroke.strokeWidthDp.toFloat(), context)
    pathEffect = if (stroke.type == Stroke.Type.DASHED) {
        // The dashes scale with the width: a 4 px stroke gives 12 px on and 8 px off.
        DashPathEffect(floatArrayOf(strokeWidth * 3, strokeWidth * 2), 0f)
    } else {
        // Reset to null, because the same paint is reused across draws and could still hold a
        // dash.
        null
    }
}

/**
 * Draws a rectangle overlay's outline inside its bounds.
 */
internal open class RectangleOverlayWidget(context: Context, private val shapeOverlay: ShapeOverlay) :
    OverlayWidget(context, shapeOverlay) {
    private val selector by lazy { RectangleShapeSelector(context) }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val drawBounds = RectF()

    override fun isContainsPoint(x: Float, y: Float, checkAngle: Boolean) =
        shapeOverlay.shape.areaBounds.contains(x, y)

    override fun onDraw(canvas: Canvas) {
        paint.applyStroke(shapeOverlay.stroke, context)
        // Inset by half the stroke so the whole line stays inside the bounds.
        drawBounds.set(shapeOverlay.shape.areaBounds)
        // For bounds from 0 to 100 and a 6 px stroke, the shape is drawn from 3 to 97 so that the
        // stroke covers 0 to 100.
        drawBounds.inset(paint.strokeWidth / 2, paint.strokeWidth / 2)
        drawShape(canvas, drawBounds, paint)
    }

    protected open fun drawShape(canvas: Canvas, bounds: RectF, paint: Paint) {
        canvas.drawRect(bounds, paint)
    }

    override fun drawSelection(canvas: Canvas) {
        selector.draw(shapeOverlay.shape.areaBounds, canvas, scaleRatio)
    }

    override fun getTransformationDataProvider(): TransformationDataProvider = selector
}

/**
 * Draws an oval overlay inside its bounds, kept off the selection outline by a small margin.
 */
internal class OvalOverlayWidget(context: Context, shapeOverlay: ShapeOverlay) :
    RectangleOverlayWidget(context, shapeOverlay) {
    /**
     * In pixels, in the same units as the drawing bounds.
     */
    private val margin = context.resources.getDimension(R.dimen.editor_oval_widget_margin)

    override fun drawShape(canvas: Canvas, bounds: RectF, paint: Paint) {
        // The margin applies only when the bounds are wider and taller than twice the margin, so
        // that a small oval is never inset into a negative size. The bounds are onDraw's
        // drawBounds, which are reset before every draw.
        if (bounds.width() > 2 * margin && bounds.height() > 2 * margin) bounds.inset(margin, margin)
        canvas.drawOval(bounds, paint)
    }
}
