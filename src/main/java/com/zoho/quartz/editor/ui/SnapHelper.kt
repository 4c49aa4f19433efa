package com.zoho.quartz.editor.ui

import android.graphics.PointF
import android.graphics.RectF
import com.zoho.quartz.editor.model.TransformationData

/**
 * Two ways to snap a touch offset to target bounds: from a start and an end point, or from the
 * child's bounds. Both scale constraints default to -1f.
 */
internal interface SnapHelper<T> {
    fun snapTouchOffsetsToTargetBounds(
        transformationData: TransformationData,
        bounds: RectF,
        startPoint: PointF,
        endPoint: PointF,
        deltaOffset: PointF,
        scaleDownConstraint: Float = -1f,
        scaleUpConstraint: Float = -1f,
    ): T
    fun snapTouchOffsetsToTargetBounds(
        transformationData: TransformationData,
        bounds: RectF,
        childBounds: RectF,
        deltaOffset: PointF,
        scaleDownConstraint: Float = -1f,
        scaleUpConstraint: Float = -1f,
    ): T
}
