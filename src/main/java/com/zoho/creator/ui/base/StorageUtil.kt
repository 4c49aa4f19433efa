package com.zoho.creator.ui.base

import java.io.File

object StorageUtil {
    /** Deletes [file], and everything under it when it is a directory. */
    @JvmStatic
    fun deleteFileOrDirectoryIfExists(file: File) {
        if (file.exists()) {
            file.deleteRecursively()
        }
    }
}
