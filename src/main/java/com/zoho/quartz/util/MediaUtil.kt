package com.zoho.quartz.util

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.MediaMetadataRetriever
import android.net.Uri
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
            // read only that asset. The retriever has read the descriptor once the call returns.
            assetFileDescriptor.use { metaDataRetriever.setDataSource(it.fileDescriptor, it.startOffset, it.length) }
        } else {
            getFileInputStream(filePath).use { metaDataRetriever.setDataSource(it.fd) }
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

    // The caller closes the stream once the retriever has read its descriptor.
    private fun getFileInputStream(path: String): FileInputStream {
        var fileInputStream: FileInputStream? = null
        try {
            fileInputStream = FileInputStream(path)
            return fileInputStream
        } catch (e: Exception) {
            // Closed only on failure, then rethrown so the caller sees the original error.
            fileInputStream?.close()
            e.printStackTrace()
            throw e
        }
    }
}
