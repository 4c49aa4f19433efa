/*
 * Describes an audio clip by its file path, audio type and trimmable time frame. It flattens those
 * three into a Parcel in a fixed order, and the Creator reads them back field by field in that
 * order.
 */
package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable

class AudioMediaClip(
    val filePath: String,
    val audioType: AudioType,
    timeFrame: TrimmableTimeFrame
) : MediaClip(MediaType.AUDIO), Trimmable {
    override val positionDataMs: TrimmableTimeFrame = timeFrame

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AudioMediaClip> = Creator()
    }

    class Creator : Parcelable.Creator<AudioMediaClip> {
        override fun createFromParcel(parcel: Parcel): AudioMediaClip {
            // A null path or type string fails the non-null assertion. A type name that matches no
            // AudioType constant makes valueOf throw.
            return AudioMediaClip(
                parcel.readString()!!,
                AudioType.valueOf(parcel.readString()!!),
                TrimmableTimeFrame.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<AudioMediaClip?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(filePath)
        // The type is stored by constant name, so renaming an AudioType constant stops earlier
        // parcels from being read.
        out.writeString(audioType.name)
        positionDataMs.writeToParcel(out, flags)
    }
}
