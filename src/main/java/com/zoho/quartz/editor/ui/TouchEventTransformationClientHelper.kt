/*
 * Lets the touch handler adjust a touch point held in a float array, and ask which transformation,
 * if any, a touch at a given scale starts.
 */
package com.zoho.quartz.editor.ui

import com.zoho.quartz.editor.model.Shape
import com.zoho.quartz.editor.model.TransformationData

/**
 * What a CanvasTouchEventHandler asks of its owner: mapping touch points into the shape's
 * coordinate space, and finding the transformation a touch starts.
 */
interface TouchEventTransformationClientHelper {
    fun applyTransformationToTouchPoint(point: FloatArray)

    fun findTransformationAction(shape: Shape, x: Float, y: Float, scale: Float): TransformationData?
}
