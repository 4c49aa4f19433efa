/*
 * A trim window into a source file, plus the source's full length, all in milliseconds and changed
 * in place. Outside this class, rawDuration changes only through set, reset or expandDuration. It
 * is parcelled as start, end and raw duration.
 */
package com.zoho.quartz.editor.model

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.max

/**
 * The window [startTime, endTime] played from a source file whose full length is [rawDuration].
 */
class TrimmableTimeFrame(startMillis: Long, endMillis: Long, maxDurationMillis: Long) : Parcelable {
    var startTime: Long = startMillis
    var endTime: Long = endMillis
    var rawDuration: Long = maxDurationMillis
        private set

    /**
     * Length of the played window, not of the source file.
     */
    fun currentDuration() = endTime - startTime

    fun copy() = TrimmableTimeFrame(startTime, endTime, rawDuration)

    fun set(other: TrimmableTimeFrame) {
        startTime = other.startTime
        endTime = other.endTime
        rawDuration = other.rawDuration
    }

    /**
     * Writes this frame into target, the reverse direction of set.
     */
    fun copyTo(target: TrimmableTimeFrame) = target.set(this)

    fun reset() {
        startTime = 0
        endTime = 0
        rawDuration = 0
    }

    /**
     * Grows a source that is still being recorded: the window ends [durationMs] after its start.
     */
    fun expandDuration(durationMs: Long) {
        // Example: with start 2000 and durationMs 5000, the end becomes 7000. A rawDuration of
        // 6000 grows to 7000, while one of 9000 stays 9000.
        endTime = startTime + durationMs
        // max keeps rawDuration from shrinking when the window gets shorter.
        rawDuration = max(rawDuration, endTime)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TrimmableTimeFrame> = object : Parcelable.Creator<TrimmableTimeFrame> {
            override fun createFromParcel(parcel: Parcel) =
                TrimmableTimeFrame(parcel.readLong(), parcel.readLong(), parcel.readLong())

            override fun newArray(size: Int): Array<TrimmableTimeFrame?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeLong(startTime)
        out.writeLong(endTime)
        out.writeLong(rawDuration)
    }
}
