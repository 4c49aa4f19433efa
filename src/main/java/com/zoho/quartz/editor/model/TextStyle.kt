/*
 * Holds the mutable styling of a text overlay and carries it through a Parcel. The enums are
 * written by name, so reordering FontStyle or FillStyle keeps parcels readable, while renaming a
 * constant makes valueOf throw on reading.
 */
package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable

/**
 * As a data class, equals compares all five fields, so a finished slider drag counts as a change
 * only when some field differs; because the fields are vars, an old value is kept as a copy().
 */
data class TextStyle(
    var textColor: Int,
    var textSizeDp: Int,
    var fontStyle: FontStyle,
    var fillStyle: FillStyle = FillStyle.FILL,
    var fillAlpha: Int = 255
) : Parcelable {
    /**
     * The order is the order of the text style choices in the toolbar (selected by ordinal).
     */
    enum class FontStyle { REGULAR, BOLD, ITALIC, BOLD_ITALIC }

    enum class FillStyle { FILL, TRANSPARENT_FILL, OUTLINE, NONE }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TextStyle> = object : Parcelable.Creator<TextStyle> {
            // Reads colour, size, font, fill and alpha in the exact order writeToParcel writes
            // them.
            override fun createFromParcel(parcel: Parcel) = TextStyle(
                parcel.readInt(),
                parcel.readInt(),
                FontStyle.valueOf(parcel.readString()!!),
                FillStyle.valueOf(parcel.readString()!!),
                parcel.readInt()
            )

            override fun newArray(size: Int): Array<TextStyle?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(textColor)
        out.writeInt(textSizeDp)
        out.writeString(fontStyle.name)
        out.writeString(fillStyle.name)
        out.writeInt(fillAlpha)
    }
}
