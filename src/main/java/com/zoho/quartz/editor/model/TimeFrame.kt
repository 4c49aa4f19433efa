/*
 * A mutable start and end in milliseconds, set, shifted and tested in place, and parcelled as two
 * longs.
 */
package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Where an item sits on the timeline, in milliseconds.
 */
class TimeFrame(var startTime: Long, var endTime: Long) : Parcelable {

    /**
     * Negative when endTime is before startTime; nothing here keeps the two ordered.
     */
    val duration: Long
        get() = endTime - startTime

    fun copy() = TimeFrame(startTime, endTime)

    fun set(other: TimeFrame) = set(other.startTime, other.endTime)

    fun set(startTime: Long, endTime: Long) {
        this.startTime = startTime
        this.endTime = endTime
    }

    /**
     * Both ends are inclusive: for 1000..2000, both 1000 and 2000 are inside.
     */
    fun contains(timeMs: Long) = timeMs in startTime..endTime

    /**
     * Moves both ends by the same amount, so duration stays the same.
     */
    fun shift(deltaMs: Long) {
        startTime += deltaMs
        endTime += deltaMs
    }

    override fun toString() = "TimeFrame($startTime..$endTime)"

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimeFrame> = object : Parcelable.Creator<TimeFrame> {
            // Reads start then end, the order writeToParcel uses.
            override fun createFromParcel(parcel: Parcel) = TimeFrame(parcel.readLong(), parcel.readLong())

            override fun newArray(size: Int): Array<TimeFrame?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(startTime)
        out.writeLong(endTime)
    }
}
