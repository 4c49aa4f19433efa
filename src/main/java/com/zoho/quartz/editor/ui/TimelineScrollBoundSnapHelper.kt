/*
 * Limits a horizontal timeline drag so that a child rect stays within a target rect. It changes
 * deltaOffset.x in place and returns whether the child was within bounds. In the rect overload, a
 * translation keeps whichever child edges started inside the target inside it, and an edge scale
 * keeps the dragged left or right edge inside. A child that starts outside has its horizontal
 * delta set to zero. deltaOffset.y is never changed, and the point overload changes nothing and
 * returns false.
 */
package com.zoho.quartz.editor.ui

import android.graphics.PointF
import android.graphics.RectF
import com.zoho.quartz.editor.model.HorizontalEdge
import com.zoho.quartz.editor.model.RectBoundScaleTransformationData
import com.zoho.quartz.editor.model.TransformationData
import com.zoho.quartz.editor.model.TranslationTransformationData
import kotlin.math.max
import kotlin.math.min

internal class TimelineScrollBoundSnapHelper: SnapHelper<Boolean> {

    override fun snapTouchOffsetsToTargetBounds(
        actionData: TransformationData,
        targetBounds: RectF,
        startPoint: PointF,
        endPoint: PointF,
        deltaOffset: PointF,
        scaleX: Float,
        scaleY: Float
    ): Boolean {
        // Ignores all of its arguments.
        return false
    }

    override fun snapTouchOffsetsToTargetBounds(
        actionData: TransformationData,
        targetBounds: RectF,
        childBounds: RectF,
        deltaOffset: PointF,
        scaleX: Float,
        scaleY: Float
    ): Boolean {
        val deltaX = deltaOffset.x
        val deltaY = deltaOffset.y
        // Stays true for action types other than the two handled here, and in that case
        // deltaOffset is returned untouched.
        var isWithinBounds = true
        if (actionData is TranslationTransformationData) {
            if (isRectFIntersects(targetBounds, childBounds)) {
                val isLeftEdgeInsideOfTrimBar =
                    targetBounds.left <= childBounds.left && childBounds.left <= targetBounds.right
                val isRightEdgeInsideOfTrimBar =
                    targetBounds.left <= childBounds.right && childBounds.right <= targetBounds.right
                // The child is moved in place to find where it would end up, and this is undone
                // after clamping.
                childBounds.offset(deltaX, deltaY)
                // min and max keep the edges ordered even if the rect is inverted.
                val newLeft = min(childBounds.left, childBounds.right)
                val newRight = max(childBounds.left, childBounds.right)
                when {
                    // Example with target 0..100, child 20..60 and delta -30: newLeft is -10, so x
                    // becomes -20 and the child stops at 0..40.
                    isLeftEdgeInsideOfTrimBar && isRightEdgeInsideOfTrimBar -> {
                        if (newLeft < targetBounds.left) {
                            deltaOffset.x += (targetBounds.left - newLeft)
                        } else if (newRight > targetBounds.right) {
                            deltaOffset.x += (targetBounds.right - newRight)
                        }
                    }
                    // Example with target 0..100, child 80..150 and delta +30: newLeft is 110, so
                    // x becomes 20 and the left edge stops at 100.
                    isLeftEdgeInsideOfTrimBar -> {
                        if (newLeft < targetBounds.left) {
                            deltaOffset.x += (targetBounds.left - newLeft)
                        } else if (newLeft > targetBounds.right) {
                            deltaOffset.x += (targetBounds.right - newLeft)
                        }
                    }
                    // Only the right edge started inside, so it is pulled back to whichever target
                    // edge it crossed.
                    isRightEdgeInsideOfTrimBar -> {
                        if (newRight < targetBounds.left) {
                            deltaOffset.x += (targetBounds.left - newRight)
                        } else if (newRight > targetBounds.right) {
                            deltaOffset.x += (targetBounds.right - newRight)
                        }
                    }
                }
                // The original deltaX and deltaY are used here instead of the adjusted offset, so
                // the caller's child rect comes back exactly as it was passed.
                childBounds.offset(-deltaX, -deltaY)
            } else {
                // Rects that do not touch block horizontal motion completely.
                deltaOffset.x = 0f
                isWithinBounds = false
            }
        } else if (actionData is RectBoundScaleTransformationData) {
            val horizontalEdge = actionData.horizontalEdge
            when (horizontalEdge) {
                HorizontalEdge.RIGHT -> {
                    val isValueWithInRange =
                        targetBounds.left <= childBounds.right && childBounds.right <= targetBounds.right
                    isWithinBounds = isValueWithInRange
                    if (isValueWithInRange) {
                        when {
                            // Example with target 0..100, right edge 90 and delta +25: 115 is past
                            // 100, so x becomes 10 and the edge stops at 100.
                            childBounds.right + deltaX < targetBounds.left -> {                                                       // Coming from inside to outside TrimBar
                                deltaOffset.x += (targetBounds.left - (childBounds.right + deltaX))
                            }
                            childBounds.right + deltaX > targetBounds.right -> {                         // Keep Right edge in edge of the TrimBar
                                deltaOffset.x -= ((childBounds.right + deltaX) - targetBounds.right)
                            }
                        }
                    } else {
                        // When the dragged edge is already outside the target, motion is blocked
                        // and false is returned.
                        deltaOffset.x = 0f
                    }
                }
                HorizontalEdge.LEFT -> {
                    val isValueWithInRange =
                        targetBounds.left <= childBounds.left && childBounds.left <= targetBounds.right
                    isWithinBounds = isValueWithInRange
                    if (isValueWithInRange) {
                        when {
                            // Mirrors the RIGHT case; with target 0..100, left edge 10 and delta
                            // -30, x becomes -10 and the edge stops at 0.
                            childBounds.left + deltaX > targetBounds.right -> {                                                     // Coming from inside to outside TrimBar
                                deltaOffset.x -= ((childBounds.left + deltaX) - targetBounds.right)
                            }
                            childBounds.left + deltaX < targetBounds.left -> {                     // Keep Left edge in edge of the TrimBar
                                deltaOffset.x += (targetBounds.left - (childBounds.left + deltaX))
                            }
                        }
                    } else {
                        deltaOffset.x = 0f
                    }
                }
                else -> {
                    // Any other edge value blocks horizontal motion and reports the child as out
                    // of bounds.
                    deltaOffset.x = 0f
                    isWithinBounds = false
                }
            }
        }
        return isWithinBounds
    }

    private fun isRectFIntersects(first: RectF, second: RectF): Boolean {
        // The comparisons are inclusive, so rects that only share an edge still count as
        // intersecting.
        return first.left <= second.right && second.left <= first.right &&
            first.top <= second.bottom && second.top <= first.bottom
    }
}
