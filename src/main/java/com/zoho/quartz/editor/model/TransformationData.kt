package com.zoho.quartz.editor.model

import android.graphics.PointF

/**
 * What a drag does to a shape or a timeline item.
 */
sealed class TransformationData

/** Moves the whole shape or item. */
object TranslationTransformationData : TransformationData()

/** Moves the given edges of a rectangle. */
class RectBoundScaleTransformationData(
    val verticalEdge: VerticalEdge,
    val horizontalEdge: HorizontalEdge
) : TransformationData()

/** Moves one point of a shape (an end of a line). */
class PointTranslationTransformationData(val point: PointF) : TransformationData()

enum class HorizontalEdge { LEFT, RIGHT, NONE }

enum class VerticalEdge { TOP, BOTTOM, NONE }

enum class TimelineMediaItemActionMode { TRIM, DRAG, NONE }
