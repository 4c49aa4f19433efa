/*
 * Describes how an outline is drawn: its color, a solid or dashed type, and a width in dp. It
 * parcels those three values in declaration order.
 */
package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable

/**
 * As a data class, equality, hashing and copy all use these three mutable properties, so changing
 * any one of them changes the hash.
 */
data class Stroke(
    var strokeColor: Int = -0x1000000,
    var type: Type = Type.SOLID,
    var strokeWidthDp: Int = 2
) : Parcelable {
    enum class Type {
        SOLID,
        DASHED
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Stroke> = Creator()
    }

    class Creator : Parcelable.Creator<Stroke> {
        override fun createFromParcel(parcel: Parcel): Stroke {
            return Stroke(
                parcel.readInt(),
                Type.valueOf(parcel.readString()!!),
                parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<Stroke?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(strokeColor)
        // The type is stored by constant name and read back with valueOf, which throws on an
        // unknown name.
        out.writeString(type.name)
        out.writeInt(strokeWidthDp)
    }
}
