/*
 * Places styled text in a rectangle as an overlay. It parcels the text, then the style, then the
 * shape, the same order the Creator reads them back.
 */
package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable

class TextOverlay(
    var text: String,
    var textStyle: TextStyle,
    override val shape: RectShape
) : Overlay(shape) {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextOverlay> = Creator()
    }

    class Creator : Parcelable.Creator<TextOverlay> {
        override fun createFromParcel(parcel: Parcel): TextOverlay {
            // A null text string fails the non-null assertion, so a stream without text cannot
            // produce an overlay.
            return TextOverlay(
                parcel.readString()!!,
                TextStyle.CREATOR.createFromParcel(parcel),
                RectShape.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<TextOverlay?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(text)
        textStyle.writeToParcel(out, flags)
        shape.writeToParcel(out, flags)
    }
}
