/*
 * A video clip: a file path, the trimmed window played from it, and whether the file has audio. It
 * parcels the path, then the window's three longs, then the audio flag as an int, and CREATOR
 * reads them back in that order.
 */
package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable

class VideoMediaClip(
    val filePath: String,
    timeFrame: TrimmableTimeFrame,
    val hasAudioTrack: Boolean
) : MediaClip(MediaType.VIDEO), Trimmable {
    /**
     * The same TrimmableTimeFrame instance that was passed in, so changes made through either
     * reference are shared.
     */
    override val positionDataMs: TrimmableTimeFrame = timeFrame

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VideoMediaClip> = object : Parcelable.Creator<VideoMediaClip> {
            override fun createFromParcel(parcel: Parcel) = VideoMediaClip(
                parcel.readString()!!,
                TrimmableTimeFrame.CREATOR.createFromParcel(parcel),
                parcel.readInt() != 0
            )

            override fun newArray(size: Int): Array<VideoMediaClip?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(filePath)
        positionDataMs.writeToParcel(out, flags)
        out.writeInt(if (hasAudioTrack) 1 else 0)
    }
}
