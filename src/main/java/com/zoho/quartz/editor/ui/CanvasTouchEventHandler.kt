/*
 * Turns touches into drags on a shape. A down event asks the helper what the point grabs. Later
 * moves apply their offset to the whole shape, to one rect edge or to a single point. Touch points
 * go through the helper's transform before use. The listener gets onTransformStart on the first
 * applied drag, interceptTransformation and onTransform on each drag, and onTransformEnd on up or
 * cancel. The handler edits its own copy of the shape, which setShape refreshes.
 */
package com.zoho.quartz.editor.ui

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.zoho.quartz.editor.model.HorizontalEdge
import com.zoho.quartz.editor.model.PointTranslationTransformationData
import com.zoho.quartz.editor.model.RectBoundScaleTransformationData
import com.zoho.quartz.editor.model.RectShape
import com.zoho.quartz.editor.model.Shape
import com.zoho.quartz.editor.model.TransformationData
import com.zoho.quartz.editor.model.TranslationTransformationData
import com.zoho.quartz.editor.model.VerticalEdge
import kotlin.math.abs

internal class CanvasTouchEventHandler(
    context: Context,
    private val helper: TouchEventTransformationClientHelper,
    private val listener: TouchEventTransformationCallback,
    shapeBounds: Shape
) {

    /**
     * A clone, so drags change only this copy; callers see it through the listener callbacks and
     * sync it with setShape.
     */
    private val shape: Shape = shapeBounds.clone()
    /**
     * What the current gesture grabs; null means moves are not applied.
     */
    private var transformationData: TransformationData? = null
    /**
     * Set once movement passes the slop; after that, even small deltas are applied.
     */
    private var isMoveStarted = false
    private var isTransformationStarted = false
    /**
     * The last applied point, in transformed coordinates.
     */
    private val lastTouchPoint = FloatArray(2)
    private val currentTouchPoint = FloatArray(2)
    private val deltaXY = PointF()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    fun setShape(shape: Shape) {
        this.shape.set(shape)
    }

    fun handleTouchEvent(
        event: MotionEvent,
        scale: Float
    ): Boolean {
        // Uses only the first pointer's position.
        return handleTouchEvent(event.x, event.y, event.actionMasked, scale)
    }

    fun handleTouchEvent(
        x: Float,
        y: Float,
        action: Int,
        scale: Float = 1f
    ): Boolean {
        var result = false
        when (action) {
            MotionEvent.ACTION_MOVE -> {
                // Moves are not applied until one passes touchSlop from lastTouchPoint; once that
                // happens, every later move is.
                if(isMoveStarted || abs(lastTouchPoint[0] - x) > touchSlop || abs(lastTouchPoint[1] - y) > touchSlop) {
                    isMoveStarted = true
                    currentTouchPoint[0] = x
                    currentTouchPoint[1] = y
                    helper.applyTransformationToTouchPoint(currentTouchPoint)
                    deltaXY.set(
                        currentTouchPoint[0] - lastTouchPoint[0],
                        currentTouchPoint[1] - lastTouchPoint[1]
                    )
                    // Example: last point (100,100) and new point (104,98) give a delta of (4,-2).
                    val isConsumed: Boolean = handleDrag(transformationData, deltaXY)
                    if (isConsumed) {
                        // Advanced by the applied delta, so the next delta is measured from here;
                        // if nothing is grabbed, the point stays and false is returned.
                        lastTouchPoint[0] += deltaXY.x
                        lastTouchPoint[1] += deltaXY.y
                        result = true
                    }
                } else {
                    result = false
                }
            }
            MotionEvent.ACTION_DOWN -> {
                resetTouchData()
                currentTouchPoint[0] = x
                currentTouchPoint[1] = y
                helper.applyTransformationToTouchPoint(currentTouchPoint)
                findTransformationAction(
                    currentTouchPoint[0],
                    currentTouchPoint[1],
                    scale
                )
                // Returning true claims the gesture only when the down hit something.
                result = transformationData != null
                lastTouchPoint[0] = currentTouchPoint[0]
                lastTouchPoint[1] = currentTouchPoint[1]
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // onTransformEnd is sent only if a drag was applied, so a tap with no movement
                // yields neither start nor end.
                if (isTransformationStarted) {
                    isTransformationStarted = false
                    listener.onTransformEnd(transformationData)
                }
                // Read before resetTouchData clears it.
                result = transformationData != null
                resetTouchData()
            }
        }
        return result
    }

    private fun resetTouchData() {
        isMoveStarted = false
        transformationData = null
    }

    private fun findTransformationAction(
        x: Float,
        y: Float,
        scale: Float
    ) {
        resetTouchData()
        // Hit-tests the local copy of the shape.
        transformationData = helper.findTransformationAction(shape, x, y, scale)
    }

    private fun checkTransformationStart() {
        if (!isTransformationStarted) {
            isTransformationStarted = true
            listener.onTransformStart()
        }
    }

    private fun handleDrag(data: TransformationData?, delta: PointF): Boolean {
        if (data is TranslationTransformationData) {
            checkTransformationStart()
            // Called before the offset, with the same delta object that is then applied.
            listener.interceptTransformation(data, shape, delta)
            shape.offset(delta.x, delta.y)
            listener.onTransform(data, shape, delta)
            return true
        } else if (data is RectBoundScaleTransformationData) {
            // The rect's bounds are edited in place; a shape that is not a RectShape makes this
            // cast throw.
            val bounds = (shape as RectShape).areaBounds
            checkTransformationStart()
            listener.interceptTransformation(data, shape, delta)
            var horizontalEdge: HorizontalEdge =
                data.horizontalEdge
            var verticalEdge: VerticalEdge =
                data.verticalEdge
            // Dragging an edge past the opposite one flips which edge is being dragged
            var transformationDataChanged = false
            when (horizontalEdge) {
                // Example: left 10, right 50, delta.x 45 gives 55, which is not below 50. So left
                // becomes 50, right 55, and RIGHT is now the dragged edge.
                HorizontalEdge.LEFT -> if (bounds.left + delta.x < bounds.right) {
                    bounds.left += delta.x
                } else {
                    horizontalEdge = HorizontalEdge.RIGHT
                    bounds.set(bounds.right, bounds.top, bounds.left + delta.x, bounds.bottom)
                    transformationDataChanged = true
                }
                // Example: left 10, right 50, delta.x -45 gives 5, which is not above 10, so the
                // bounds become left 5, right 10, and LEFT is now the dragged edge.
                HorizontalEdge.RIGHT -> if (bounds.right + delta.x > bounds.left) {
                    bounds.right += delta.x
                } else {
                    horizontalEdge = HorizontalEdge.LEFT
                    bounds.set(bounds.right + delta.x, bounds.top, bounds.left, bounds.bottom)
                    transformationDataChanged = true
                }
                else -> {}
            }
            when (verticalEdge) {
                // The vertical axis uses the same flip rule: a top pushed past the bottom becomes
                // the dragged bottom, and the reverse.
                VerticalEdge.TOP -> if (bounds.top + delta.y < bounds.bottom) {
                    bounds.top += delta.y
                } else {
                    verticalEdge = VerticalEdge.BOTTOM
                    bounds.set(bounds.left, bounds.bottom, bounds.right, bounds.top + delta.y)
                    transformationDataChanged = true
                }
                VerticalEdge.BOTTOM -> if (bounds.bottom + delta.y > bounds.top) {
                    bounds.bottom += delta.y
                } else {
                    verticalEdge = VerticalEdge.TOP
                    bounds.set(bounds.left, bounds.bottom + delta.y, bounds.right, bounds.top)
                    transformationDataChanged = true
                }
                else -> {}
            }
            // The new data makes later moves drag the flipped edge; this move's onTransform still
            // gets the old data.
            if (transformationDataChanged) {
                transformationData =
                    RectBoundScaleTransformationData(verticalEdge, horizontalEdge)
            }
            listener.onTransform(data, shape, delta)
            return true
        } else if (data is PointTranslationTransformationData) {
            checkTransformationStart()
            listener.interceptTransformation(data, shape, delta)
            // Moves the data's point, not the shape.
            data.point.offset(delta.x, delta.y)
            listener.onTransform(data, shape, delta)
            return true
        }
        // With no grab or an unhandled type, nothing moves and the move is not consumed.
        return false
    }

}
