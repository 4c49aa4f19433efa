/*
 * Covers a rectangle with a block or blur mask of a given color. It parcels the type name, then
 * the rectangle, then the color, which is the order createFromParcel reads them back.
 */
package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable

class MaskOverlay(
    val type: MaskType,
    override val shape: RectShape,
    var color: Int
) : Overlay(shape) {
    enum class MaskType {
        BLOCK,
        BLUR
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MaskOverlay> = Creator()
    }

    class Creator : Parcelable.Creator<MaskOverlay> {
        override fun createFromParcel(parcel: Parcel): MaskOverlay {
            // valueOf throws if the stored name is neither BLOCK nor BLUR, and a null string fails
            // the non-null assertion.
            return MaskOverlay(
                MaskType.valueOf(parcel.readString()!!),
                RectShape.CREATOR.createFromParcel(parcel),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<MaskOverlay?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type.name)
        shape.writeToParcel(out, flags)
        out.writeInt(color)
    }
}
