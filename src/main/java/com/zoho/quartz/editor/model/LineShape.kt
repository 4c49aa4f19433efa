package com.zoho.quartz.editor.model

import android.graphics.PointF
import android.graphics.RectF
import android.os.Parcel
import android.os.Parcelable

class LineShape(
    val start: PointF,
    val end: PointF
) : Shape() {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LineShape> = Creator()
    }

    class Creator : Parcelable.Creator<LineShape> {
        override fun createFromParcel(parcel: Parcel): LineShape {
            return LineShape(
                parcel.readParcelable(LineShape::class.java.classLoader)!!,
                parcel.readParcelable(LineShape::class.java.classLoader)!!
            )
        }

        override fun newArray(size: Int): Array<LineShape?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Example: start (10, 5) and end (2, 8) set left 10, right 2. After sort() the bounds are (2,
     * 5, 10, 8), so they stay valid whichever way the line points. The same RectF is refreshed on
     * each read and by offset and set, so anyone holding it sees the line move.
     */
    override val areaBounds: RectF = RectF()
        get() = field.apply {
            set(start.x, start.y, end.x, end.y)
            sort()
        }

    override fun clone(): LineShape {
        // Copies the points, so offsetting the clone leaves this line untouched.
        return LineShape(PointF(start.x, start.y), PointF(end.x, end.y))
    }

    override fun set(shape: Shape) {
        if (shape is LineShape) {
            // Copies the coordinates into the existing points rather than replacing them.
            start.set(shape.start)
            end.set(shape.end)
            areaBounds
        } else {
            throw IllegalArgumentException("Line shape is expected..")
        }
    }

    override fun offset(dx: Float, dy: Float) {
        start.offset(dx, dy)
        end.offset(dx, dy)
        areaBounds
    }

    override fun equals(other: Any?): Boolean {
        return super.equals(other)
    }

    override fun hashCode(): Int {
        // The order matters: swapping start and end usually changes the hash.
        var result = start.hashCode()
        result = 31 * result + end.hashCode()
        return result
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(start, flags)
        out.writeParcelable(end, flags)
    }
}
