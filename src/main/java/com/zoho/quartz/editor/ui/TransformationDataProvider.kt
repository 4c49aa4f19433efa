/*
 * Implemented by shape selectors. The scale ratio lets touch areas keep the same size on screen
 * whatever the canvas scale is.
 */
package com.zoho.quartz.editor.ui

import com.zoho.quartz.editor.model.Shape
import com.zoho.quartz.editor.model.TransformationData

/**
 * Decides from a touch point on a shape which transformation (move, edge resize, ...) a gesture
 * starts, or null when the touch starts none.
 */
interface TransformationDataProvider {
    fun findTransformationAction(shape: Shape, x: Float, y: Float, scaleRatio: Float): TransformationData?
}
