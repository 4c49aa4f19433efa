/*
 * Carries one file-upload field and its result handler through the storage permission check, so
 * the picker opens for the right field once access is allowed. On denial it shows an alert
 * instead.
 */
package com.zoho.creator.ui.form.fileUpload

import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.form.R
import com.zoho.creator.ui.form.ZCFieldlLayoutAndroid

/**
 * Told by FormPermissionUtil whether storage may be read: when it may, opens the file picker for
 * [fieldLayout]'s field and hands the answer to [resultHandler]; when not, says so.
 */
class StoragePermissionCallback(
    private val fieldLayout: ZCFieldlLayoutAndroid,
    private val resultHandler: FileUploadResultHandler
) {
    fun onPermissionGranted() {
        fieldLayout.fragment.launchFilePicker(resultHandler)
    }

    fun onPermissionDenied() {
        // With no activity the denial is dropped without an alert, because the dialog needs one.
        val activity = fieldLayout.mActivity ?: return
        ZCBaseUtil.showAlertDialog(activity, activity.getString(R.string.form_storage_permission_denied), "")
    }
}
