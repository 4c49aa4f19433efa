/*
 * An ordered list of timeline items of one media type. Callers see the list read-only through
 * mediaItems and change it only through add and remove. It is parcelled as the type name followed
 * by the item list.
 */
package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable
import com.zoho.quartz.extensions.readListCompat

/**
 * One row of the timeline holding items of one media type.
 */
class TimelineTrack(val type: MediaType) : Parcelable {
    private val items = ArrayList<TimelineMediaItem>()

    /**
     * Returns the backing list itself typed as List, so it reflects later add and remove calls.
     */
    val mediaItems: List<TimelineMediaItem>
        get() = items

    fun addMediaItem(mediaItem: TimelineMediaItem) {
        items.add(mediaItem)
    }

    fun removeMediaItem(item: TimelineMediaItem) {
        // Removes the first entry equal to item, which for TimelineMediaItem means the same
        // instance.
        items.remove(item)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimelineTrack> = object : Parcelable.Creator<TimelineTrack> {
            override fun createFromParcel(parcel: Parcel) =
                TimelineTrack(MediaType.valueOf(parcel.readString()!!)).apply {
                    // Reads the entries written by writeList straight into the new track's private
                    // items.
                    parcel.readListCompat(items, TimelineMediaItem::class.java.classLoader, TimelineMediaItem::class.java)
                }

            override fun newArray(size: Int): Array<TimelineTrack?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(type.name)
        out.writeList(items)
    }
}
