/*
 * Pairs a rectangle shape with a stroke as an oval overlay. It parcels the shape first and the
 * stroke second, and createFromParcel reads them in that same order through each type's CREATOR.
 */
package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable

class OvalOverlay(
    override val shape: RectShape,
    override var stroke: Stroke
) : ShapeOverlay(shape, stroke) {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<OvalOverlay> = Creator()
    }

    class Creator : Parcelable.Creator<OvalOverlay> {
        override fun createFromParcel(parcel: Parcel): OvalOverlay {
            // No type tag is written, so these bytes decode correctly only when the reader already
            // expects an OvalOverlay.
            return OvalOverlay(
                RectShape.CREATOR.createFromParcel(parcel),
                Stroke.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<OvalOverlay?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        shape.writeToParcel(out, flags)
        stroke.writeToParcel(out, flags)
    }
}
