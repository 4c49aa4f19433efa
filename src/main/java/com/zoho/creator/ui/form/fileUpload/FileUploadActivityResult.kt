/*
 * Holds one picker outcome as a status code and an optional Uri, in the form
 * FileUploadResultHandler receives.
 */
package com.zoho.creator.ui.form.fileUpload

import android.net.Uri

/** The file picker's answer: [status] [STATUS_FILE_SELECTED] with the chosen file's Uri, or [STATUS_CANCELLED]. */
class FileUploadActivityResult(val status: Int, val resultSelectedFileUri: Uri?) {
    companion object {
        const val STATUS_FILE_SELECTED = 100
        const val STATUS_CANCELLED = 0
    }
}
