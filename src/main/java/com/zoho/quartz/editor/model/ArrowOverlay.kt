/*
 * Pairs a line shape with a stroke as an overlay and moves it across a Parcel. The Creator reads
 * the line first and the stroke second, the same order that writeToParcel writes them.
 */
package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable

class ArrowOverlay(
    override val shape: LineShape,
    override var stroke: Stroke
) : ShapeOverlay(shape, stroke) {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ArrowOverlay> = Creator()
    }

    class Creator : Parcelable.Creator<ArrowOverlay> {
        override fun createFromParcel(parcel: Parcel): ArrowOverlay {
            return ArrowOverlay(
                LineShape.CREATOR.createFromParcel(parcel),
                Stroke.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<ArrowOverlay?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The shape goes first. Reordering these writes without also changing createFromParcel
        // would make the stroke read its fields from the line's bytes.
        shape.writeToParcel(out, flags)
        stroke.writeToParcel(out, flags)
    }
}
