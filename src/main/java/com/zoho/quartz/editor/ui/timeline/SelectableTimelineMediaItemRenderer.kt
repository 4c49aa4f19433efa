/*
 * Draws selection decoration for a timeline media item and maps touches to transformation actions,
 * both driven by the view's touchActionMode. In TRIM or DRAG mode it draws filled handles just
 * outside the left and right edges of trimmableBounds, each with a centred drag line, plus a
 * square-cornered outline. NONE draws a rounded highlight outline, and a null mode draws nothing.
 * findTransformationAction returns a translation for DRAG, and for TRIM a left- or right-edge
 * scale when the touch lands near that edge. Every drawing step shares one Paint, so each sets its
 * style, colour and width before drawing.
 */
package com.zoho.quartz.editor.ui.timeline

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.zoho.quartz.editor.model.HorizontalEdge
import com.zoho.quartz.editor.model.RectBoundScaleTransformationData
import com.zoho.quartz.editor.model.Shape
import com.zoho.quartz.editor.model.TimelineMediaItemActionMode
import com.zoho.quartz.editor.model.TransformationData
import com.zoho.quartz.editor.model.TranslationTransformationData
import com.zoho.quartz.editor.model.VerticalEdge

internal open class SelectableTimelineMediaItemRenderer(
        private val mediaItemView: TimelineMediaItemView,
        private val properties: TimelineMediaItemSelectionUiProperties
) : TimelineMediaItemRenderer {
    companion object {
        private const val SELECTION_TYPE_RECTANGLE_HANDLE = 1
    }
    private val selectionType = SELECTION_TYPE_RECTANGLE_HANDLE
    /**
     * Both getters read through to the view on each access, so they always reflect its current
     * layout, and changing `bounds` changes the view's own RectF.
     */
    protected val bounds: RectF get() = mediaItemView.bounds
    private val selectableBounds get() = mediaItemView.trimmableBounds
    /**
     * Shared by this class and its subclasses; its style, colour and stroke width carry over
     * between draws unless reset.
     */
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Nothing is cached here, because bounds are read live from the view.
     */
    override fun onBoundsChanged(bounds: RectF) {}

    override fun draw(canvas: Canvas) {
        if (mediaItemView.touchActionMode != null) {
            drawSelection(canvas)
        }
    }

    protected fun drawSelection(canvas: Canvas) {
        // Any other mode value, including null, draws nothing.
        if (mediaItemView.touchActionMode == TimelineMediaItemActionMode.TRIM || mediaItemView.touchActionMode == TimelineMediaItemActionMode.DRAG) {
            if (selectionType == SELECTION_TYPE_RECTANGLE_HANDLE) {
                drawRectangleHandleSelection(canvas)
            } else {
                drawSelectionDefault(canvas)
            }
        } else if (mediaItemView.touchActionMode == TimelineMediaItemActionMode.NONE) {
            drawBasicSelection(canvas)
        }
    }

    private fun drawBasicSelection(canvas: Canvas) {
        val bounds = selectableBounds
        paint.color = properties.highlightStrokeColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = properties.highlightStrokeWidth

        canvas.drawRoundRect(bounds, properties.cornerRadiusPx, properties.cornerRadiusPx, paint)
    }

    private fun drawSelectionDefault(canvas: Canvas) {
        val selectableBounds = selectableBounds
        paint.style = Paint.Style.FILL
        paint.color = properties.handleColor
        canvas.drawCircle(selectableBounds.left, selectableBounds.centerY(), properties.handleSize.width * .7f, paint)
        canvas.drawCircle(selectableBounds.right, selectableBounds.centerY(), properties.handleSize.width * .75f, paint)
        paint.color = properties.highlightStrokeColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = properties.highlightStrokeWidth

        canvas.drawRoundRect(selectableBounds, properties.cornerRadiusPx, properties.cornerRadiusPx, paint)
    }


    /**
     * Reused for both handles to avoid allocating during draw.
     */
    private val handleBounds = RectF()
    private fun drawRectangleHandleSelection(canvas: Canvas) {
        paint.style = Paint.Style.FILL

        // Left handle
        canvas.save()
        // With selectable left 100, handle width 12 and stroke width 2, the handle spans x 88..100
        // and extends 1 px above and below, covering the outline's stroke.
        getLeftHandleBounds(handleBounds)
        canvas.clipRect(handleBounds)
        // The rect is widened past the clip so its inner rounded corners are cut off, leaving only
        // the outer corners rounded. Its right edge is then restored so the drag line centres
        // within the visible handle.
        handleBounds.right += properties.handleCornerRadius
        paint.color = properties.handleColor
        canvas.drawRoundRect(
            handleBounds, properties.handleCornerRadius,
            properties.handleCornerRadius, paint
        )
        handleBounds.right -= properties.handleCornerRadius
        drawDragLineOnHandle(canvas, handleBounds)
        canvas.restore()

        // Right handle
        canvas.save()
        getRightHandleBounds(handleBounds)
        canvas.clipRect(handleBounds)
        // Mirrors the left handle: the rect is widened leftward past the clip so only the outer
        // corners stay rounded.
        handleBounds.left -= properties.handleCornerRadius
        paint.style = Paint.Style.FILL
        paint.color = properties.handleColor
        canvas.drawRoundRect(
            handleBounds, properties.handleCornerRadius,
            properties.handleCornerRadius, paint
        )
        handleBounds.left += properties.handleCornerRadius
        drawDragLineOnHandle(canvas, handleBounds)
        canvas.restore()

        paint.color = properties.highlightStrokeColor
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = properties.highlightStrokeWidth

        // A radius of 0 keeps the outline square so it meets the flat inner edges of the handles.
        canvas.drawRoundRect(selectableBounds, 0f, 0f, paint)
    }

    private fun getLeftHandleBounds(rect: RectF) {
        // The negative value makes the handle taller than the item by half the stroke width at
        // both top and bottom.
        val inset = -properties.highlightStrokeWidth / 2
        val selectableBounds = selectableBounds
        rect.set(
            selectableBounds.left - properties.handleSize.width, selectableBounds.top + inset,
            selectableBounds.left, selectableBounds.bottom - inset
        )
    }

    private fun getRightHandleBounds(rect: RectF) {
        val selectableBounds = selectableBounds
        val inset = -properties.highlightStrokeWidth / 2
        rect.set(
            selectableBounds.right, selectableBounds.top + inset,
            selectableBounds.right + properties.handleSize.width, selectableBounds.bottom - inset
        )
    }

    private fun drawDragLineOnHandle(canvas: Canvas, rect: RectF) {
        paint.style = Paint.Style.FILL
        paint.color = properties.dragLineColor
        // Equal offsets on opposite sides centre the line in the handle, and a corner radius of
        // half its width gives it rounded ends.
        val offsetX = (rect.width() - properties.dragLineSize.width) / 2
        val offsetY = (rect.height() - properties.dragLineSize.height) / 2

        canvas.drawRoundRect(
            rect.left + offsetX, rect.top + offsetY,
            rect.right - offsetX, rect.bottom - offsetY,
            properties.dragLineSize.width / 2f,
            properties.dragLineSize.width / 2f,
            paint
        )
    }

    override fun findTransformationAction(
            shape: Shape,
            x: Float,
            y: Float,
            scaleRatio: Float
    ): TransformationData? {
        if (mediaItemView.touchActionMode != null) {
            if (mediaItemView.touchActionMode == TimelineMediaItemActionMode.DRAG) {
                return TranslationTransformationData
            } else if (mediaItemView.touchActionMode == TimelineMediaItemActionMode.TRIM) {
                // The hit zone runs from 2.5 handle widths outside the edge to one handle width
                // inside, over the shape's full height. For left 100 and handle 12 that is x
                // 70..112. The left edge is tested first, so it wins where the zones overlap on a
                // narrow shape.
                val bound = shape.areaBounds
                val leftHandleBounds = RectF(
                    bound.left - properties.handleSize.width * 2.5f, bound.top,
                    bound.left + properties.handleSize.width, bound.bottom
                )
                if (leftHandleBounds.contains(x, y)) {
                    return RectBoundScaleTransformationData(VerticalEdge.NONE, HorizontalEdge.LEFT)
                }
                // The same RectF is reused for the right zone; only its horizontal edges change.
                leftHandleBounds.left = bound.right - properties.handleSize.width
                leftHandleBounds.right = bound.right + properties.handleSize.width * 2.5f
                if (leftHandleBounds.contains(x, y)) {
                    return RectBoundScaleTransformationData(VerticalEdge.NONE, HorizontalEdge.RIGHT)
                }
            }
        }
        // Reached for a null or NONE mode, or for a TRIM touch outside both zones.
        return null
    }
}
