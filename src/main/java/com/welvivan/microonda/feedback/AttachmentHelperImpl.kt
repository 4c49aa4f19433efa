/*
 * Copies content URIs into a private folder under the app cache and returns file URIs for the
 * copies, and can delete that folder later. saveFilesToCacheDirectory makes the folder if needed.
 * It names each copy after the source's display name, or the current time in milliseconds, makes
 * that name unique, then streams the content in. deleteCachedAttachments removes the whole folder,
 * so URIs returned earlier stop resolving after it runs.
 */
package com.welvivan.microonda.feedback

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.zoho.creator.ui.base.StorageUtil
import java.io.File
import java.io.FileOutputStream

class AttachmentHelperImpl(private val context: Context) : AttachmentHelper {

    private val cacheDirectoryName = "apptics-attachments"

    private fun createAttachmentCacheDir(): File {
        val attachmentFolder = File(context.cacheDir, cacheDirectoryName)

        if (!attachmentFolder.exists()) {
            // The mkdir result is not checked; if the folder still does not exist, the later
            // createNewFile throws IOException.
            attachmentFolder.mkdir()
        }

        return attachmentFolder
    }

    /**
     * The result holds only sources that copied at least one byte, so it can be shorter than the
     * input, and its indices need not match the input's.
     */
    override suspend fun saveFilesToCacheDirectory(uris: List<Uri>): ArrayList<Uri> {
        val fileUris = arrayListOf<Uri>()
        val attachmentFolder = createAttachmentCacheDir()

        for (uri in uris) {
            var fileName = System.currentTimeMillis().toString()

            // A null cursor, an empty cursor or a missing display-name column keeps the time-based
            // name.
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val displayNameIndex =
                        cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)

                    if (displayNameIndex >= 0) {
                        // Keep only the last path segment so the file stays inside the cache folder
                        fileName = File(cursor.getString(displayNameIndex)).name
                    }
                }
            }

            var attachmentFile = File(attachmentFolder, fileName)
            // A name already taken gets a number in front, so sources sharing a display name (or
            // the same fallback time) keep a file each.
            var copyNumber = 1
            // For example, if "photo.jpg" exists the copy becomes "1_photo.jpg", then
            // "2_photo.jpg"; createNewFile both checks and creates, so the chosen name is reserved
            // at once.
            while (!attachmentFile.createNewFile()) attachmentFile = File(attachmentFolder, "${copyNumber++}_$fileName")

            // This may be null; use still closes the output stream, and the copy is then skipped.
            val inputStream = context.contentResolver.openInputStream(uri)
            inputStream.use {
                FileOutputStream(attachmentFile).use { outputStream ->
                    if (it != null && it.copyTo(outputStream) > 0) {
                        fileUris.add(Uri.fromFile(attachmentFile))
                    }
                }
            }
        }

        return fileUris
    }

    override suspend fun deleteCachedAttachments() {
        val attachmentCacheDir = File(context.cacheDir, cacheDirectoryName)
        // Removes the folder and everything in it, including files from earlier saves.
        StorageUtil.deleteFileOrDirectoryIfExists(attachmentCacheDir)
    }
}
