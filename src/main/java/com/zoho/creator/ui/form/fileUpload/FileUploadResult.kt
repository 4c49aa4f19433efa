/*
 * Mutable holder filled field by field while a picked file is read. Flag gives the outcome and the
 * other fields give the details.
 */
package com.zoho.creator.ui.form.fileUpload

import android.graphics.Bitmap

/** What reading a picked file gave: [flag] 0 read, 1 could not be loaded, 2 larger than 50 MB. */
class FileUploadResult {
    var flag: Int = 0
    var fileName: String? = null
    var size: Long = 0
    var imageFileSelected: Boolean = false
    var bitmap: Bitmap? = null
}
