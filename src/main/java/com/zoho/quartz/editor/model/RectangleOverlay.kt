/*
 * Pairs a rectangle shape with a stroke as an overlay. It writes them to a Parcel shape first and
 * stroke second, the order in which createFromParcel reads them back.
 */
package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable

class RectangleOverlay(
    override val shape: RectShape,
    override var stroke: Stroke
) : ShapeOverlay(shape, stroke) {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RectangleOverlay> = Creator()
    }

    class Creator : Parcelable.Creator<RectangleOverlay> {
        override fun createFromParcel(parcel: Parcel): RectangleOverlay {
            return RectangleOverlay(
                RectShape.CREATOR.createFromParcel(parcel),
                Stroke.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<RectangleOverlay?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Shape and stroke are written without class names, so the stream holds only their fields
        // and depends on this fixed order.
        shape.writeToParcel(out, flags)
        stroke.writeToParcel(out, flags)
    }
}
