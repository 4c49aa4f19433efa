/*
 * Supplies the file-upload endpoint, resolved against the base URL when read.
 */
package com.zoho.creator.framework.api

object FormAPI {
    /** A file-upload field's file: multipart POST, part "file"; reply `{"code":3000,"file_id":"..."}`. */
    fun getFileUploadURL(): ZCURL = ZCURL("/api/v2/form/fileupload")
}
