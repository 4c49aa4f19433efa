package com.zoho.quartz.core.model

import android.os.Parcel
import android.os.Parcelable
import android.util.Log

/**
 * One line of the app's log. [level] is an android.util.Log priority; [logTimeStamp] is epoch ms.
 */
class ConsoleLog(val level: Int, val message: String, val logTimeStamp: Long) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(level)
        dest.writeString(message)
        dest.writeLong(logTimeStamp)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ConsoleLog> {
            override fun createFromParcel(source: Parcel) =
                ConsoleLog(source.readInt(), source.readString().orEmpty(), source.readLong())

            override fun newArray(size: Int) = arrayOfNulls<ConsoleLog>(size)
        }

        /** The browser-console method name the server files a log level under. */
        fun getLevelTag(level: Int): String = when (level) {
            Log.VERBOSE, Log.DEBUG -> "debug"
            Log.INFO -> "info"
            Log.WARN -> "warn"
            Log.ERROR, Log.ASSERT -> "error"
            else -> "log"
        }
    }
}
