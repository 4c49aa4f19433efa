/*
 * An LruCache measured in bytes: each bitmap counts as its byteCount, so the limit is a memory
 * budget.
 */
package com.zoho.quartz.util

import android.graphics.Bitmap
import android.util.LruCache

/** Keeps recently used bitmaps up to [maxSizeBytes] bytes in all. */
class LruBitmapCache<K : Any>(maxSizeBytes: Int) : LruCache<K, Bitmap>(maxSizeBytes) {
    override fun sizeOf(key: K, value: Bitmap) = value.byteCount
}
