package com.zoho.quartz.editor.model

import android.graphics.RectF
import android.os.Parcelable

/**
 * Geometry of an overlay, in the coordinates of the timeline's target size.
 */
abstract class Shape : Parcelable {
    abstract val areaBounds: RectF

    abstract fun clone(): Shape

    /**
     * Copies the geometry of [shape] into this one; subclasses throw for another shape kind.
     */
    abstract fun set(shape: Shape)

    abstract fun offset(dx: Float, dy: Float)

    /**
     * Shapes are equal when they are of the same kind with the same geometry.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return when (this) {
            is RectShape -> other is RectShape && areaBounds == other.areaBounds
            is LineShape -> other is LineShape && start == other.start && end == other.end
            else -> false
        }
    }

    override fun hashCode(): Int = areaBounds.hashCode()
}
