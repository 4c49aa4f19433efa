/*
 * Picks the typed API 33 parcel and intent readers on new SDK levels and their deprecated untyped
 * forms on older ones. On older levels the intent extra is read as a plain Parcelable and cast
 * unchecked to T, so a mismatched type fails later where the value is used.
 */
package com.zoho.quartz.extensions

import android.content.Intent
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import com.zoho.quartz.editor.model.TimelineMediaItem

fun <T> Parcel.readListCompat(output: MutableList<T>, loader: ClassLoader?, clazz: Class<T>)
{
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    {
        this.readList(output, loader, clazz)
    } else {
        @Suppress("DEPRECATION")
        this.readList(output, TimelineMediaItem::class.java.classLoader)
    }
}

@Suppress("UNCHECKED_CAST")
fun <T> Intent.getParcelableCompat(key: String, className: Class<T>): T?
{
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    {
        this.getParcelableExtra(key, className)
    }else
    {
        @Suppress("DEPRECATION")
        this.getParcelableExtra<Parcelable>(key) as T?
    }
}
