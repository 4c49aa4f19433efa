/*
 * Holds a mutable start time and end time as floats and writes them to a Parcel as two raw floats,
 * start before end.
 */
package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable

class NormalizedTimeFrame(
    var startTime: Float,
    var endTime: Float
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NormalizedTimeFrame> = Creator()
    }

    class Creator : Parcelable.Creator<NormalizedTimeFrame> {
        override fun createFromParcel(parcel: Parcel): NormalizedTimeFrame {
            // Kotlin evaluates arguments left to right, so the first float read becomes startTime,
            // which matches the write order.
            return NormalizedTimeFrame(parcel.readFloat(), parcel.readFloat())
        }

        override fun newArray(size: Int): Array<NormalizedTimeFrame?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeFloat(startTime)
        out.writeFloat(endTime)
    }
}
