/*
 * Represents a shape by a single RectF. clone copies it, set overwrites its values, offset shifts
 * it in place, and the rectangle is parcelled along with its class name.
 */
package com.zoho.quartz.editor.model

import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable

class RectShape(
    override val areaBounds: RectF
) : Shape() {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RectShape> = Creator()
    }

    class Creator : Parcelable.Creator<RectShape> {
        override fun createFromParcel(parcel: Parcel): RectShape {
            return RectShape(parcel.readParcelable(RectShape::class.java.classLoader)!!)
        }

        override fun newArray(size: Int): Array<RectShape?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Copying the RectF keeps the clone independent, so moving one rectangle does not move the
     * other.
     */
    override fun clone(): RectShape {
        return RectShape(RectF(areaBounds))
    }

    /**
     * Copies the other rectangle's values into this shape's own RectF instead of sharing that
     * RectF, so anything holding areaBounds sees the change. Any shape that is not a RectShape is
     * rejected.
     */
    override fun set(shape: Shape) {
        if (shape is RectShape) {
            areaBounds.set(shape.areaBounds)
        } else {
            throw IllegalArgumentException("Rect shape is expected..")
        }
    }

    override fun offset(dx: Float, dy: Float) {
        areaBounds.offset(dx, dy)
    }

    override fun equals(other: Any?): Boolean {
        return super.equals(other)
    }

    override fun hashCode(): Int {
        return areaBounds.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(areaBounds, flags)
    }
}
