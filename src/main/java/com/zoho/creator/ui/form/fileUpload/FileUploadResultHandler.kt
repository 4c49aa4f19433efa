/*
 * A single-method fun interface, so a Kotlin lambda can serve as the handler.
 */
package com.zoho.creator.ui.form.fileUpload

/** Receives the file picker's answer for one file-upload field. */
fun interface FileUploadResultHandler {
    fun onFileUploadActivityResult(result: FileUploadActivityResult)
}
