package com.zoho.quartz.core.interfaces

import android.net.Uri
import java.io.InputStream

/** Opens the files that are uploaded; null when a file cannot be read. */
interface FileInputStreamProvider {
    fun getInputStream(uri: Uri): InputStream?

    /** A recording path is opened as a Uri holding that path. */
    fun getInputStream(filePath: String): InputStream? = getInputStream(Uri.parse(filePath))
}
