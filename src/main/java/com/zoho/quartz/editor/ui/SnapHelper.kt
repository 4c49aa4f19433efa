package com.zoho.quartz.editor.ui

import android.graphics.PointF
import android.graphics.RectF
import com.zoho.quartz.editor.model.TransformationData

/**
 * Two ways to snap a touch to target bounds: from a position handle with a firing point, or from a
 * dirty rect. Both scale constraints default to -1f.
 */
internal interface SnapHelper<T> {
    fun snapTouchOffsetsToTargetBounds(
        transformationData: TransformationData,
        bounds: RectF,
        positionHandle: PointF,
        downFiring: PointF,
        firingFiring: PointF,
        scaleDownConstraint: Float = -1f,
        scaleUpConstraint: Float = -1f,
    ): T
    fun snapTouchOffsetsToTargetBounds(
        transformationData: TransformationData,
        bounds: RectF,
        dirtyRect: RectF,
        downFiring: PointF,
        scaleDownConstraint: Float = -1f,
        scaleUpConstraint: Float = -1f,
    ): T
}
