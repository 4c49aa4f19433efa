/*
 * Declares saving picked files to a cache folder and clearing that folder.
 */
package com.welvivan.microonda.feedback

import android.net.Uri

interface AttachmentHelper {
    suspend fun saveFilesToCacheDirectory(uris: List<Uri>): ArrayList<Uri>
    suspend fun deleteCachedAttachments()
}
