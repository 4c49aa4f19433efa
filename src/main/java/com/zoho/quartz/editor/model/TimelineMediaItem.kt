package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A clip and the time frame it occupies on the timeline.
 */
class TimelineMediaItem(clip: MediaClip, timeFrame: TimeFrame) : Parcelable {
    val mediaClip: MediaClip = clip
    val timelinePositionMs: TimeFrame = timeFrame

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimelineMediaItem> = object : Parcelable.Creator<TimelineMediaItem> {
            override fun createFromParcel(parcel: Parcel) = TimelineMediaItem(
                parcel.readParcelable(MediaClip::class.java.classLoader)!!,
                TimeFrame.CREATOR.createFromParcel(parcel)
            )

            override fun newArray(size: Int): Array<TimelineMediaItem?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The concrete clip class is recorded, so reading restores the right MediaClip.
        out.writeParcelable(mediaClip, flags)
        timelinePositionMs.writeToParcel(out, flags)
    }
}
