package com.zoho.quartz.util

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.FileDescriptor
import java.io.FileInputStream

internal object MediaUtil {

    /**
     * The caller owns the returned retriever and must release it.
     */
    fun crateMediaMetaDataRetriever(context: Context, filePath: String) : MediaMetadataRetriever {
        val metaDataRetriever = MediaMetadataRetriever()
        val assetFileDescriptor = getAssetFileDescriptor(context, filePath)
        if(assetFileDescriptor != null) {
            // An asset descriptor points into the APK file, so the offset and length are needed to
            // read only that asset.
            metaDataRetriever.setDataSource(assetFileDescriptor.fileDescriptor, assetFileDescriptor.startOffset, assetFileDescriptor.length)
        } else {
            metaDataRetriever.setDataSource(getFileDescriptor(filePath))
        }
        return metaDataRetriever
    }

    private fun getAssetFileDescriptor(context: Context, path: String): AssetFileDescriptor? {
        // Any path containing "/android_asset/" is treated as an asset, and only its last segment
        // is used as the asset name.
        return if (path.contains("/android_asset/")) {
            val uri = Uri.parse(path)
            // Throws if the path has no segments. openFd also throws for assets stored compressed.
            val fileName = uri.lastPathSegment!!
            context.assets.openFd(fileName)
        } else {
            null
        }
    }

    // The stream stays open on success so that the returned descriptor remains valid.
    private fun getFileDescriptor(path: String): FileDescriptor {
        var fileInputStream: FileInputStream? = null
        try {
            fileInputStream = FileInputStream(path)
            return fileInputStream.fd
        } catch (e: Exception) {
            // Closed only on failure, then rethrown so the caller sees the original error.
            fileInputStream?.close()
            e.printStackTrace()
            throw e
        }
    }
}
