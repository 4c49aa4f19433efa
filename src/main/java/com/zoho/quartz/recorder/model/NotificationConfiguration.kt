/*
 * A Parcelable pair of strings carried in the service's start intent. writeToParcel and
 * createFromParcel must keep the same order, title then description, and a null read becomes an
 * empty string.
 */
package com.zoho.quartz.recorder.model

import android.os.Parcel
import android.os.Parcelable

/** Text of the recorder service's foreground notification. */
class NotificationConfiguration(val title: String, val description: String) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(description)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NotificationConfiguration> {
            override fun createFromParcel(source: Parcel) =
                NotificationConfiguration(source.readString().orEmpty(), source.readString().orEmpty())

            override fun newArray(size: Int) = arrayOfNulls<NotificationConfiguration>(size)
        }
    }
}
