/*
 * Per-gesture calls from a touch handler to its owner: start, then on each move an intercept
 * before the shape changes and a notification after it, then end with the transformation or null.
 */
package com.zoho.quartz.editor.ui

import android.graphics.PointF
import com.zoho.quartz.editor.model.Shape
import com.zoho.quartz.editor.model.TransformationData

/**
 * Gesture callbacks of CanvasTouchEventHandler. interceptTransformation runs before the shape
 * changes and may adjust delta in place (snapping); onTransform runs after.
 */
interface TouchEventTransformationCallback {
    fun onTransformStart()

    fun onTransformEnd(transformationData: TransformationData?)

    fun interceptTransformation(transformationData: TransformationData, shape: Shape, delta: PointF)

    fun onTransform(transformationData: TransformationData, shape: Shape, delta: PointF)
}
