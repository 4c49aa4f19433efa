package com.zoho.creator.ui.form

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.model.ZCRecordValue
import com.zoho.creator.ui.form.fileUpload.FileUploadActivityResult
import com.zoho.creator.ui.form.fileUpload.FileUploadResultHandler
import com.zoho.creator.ui.form.fileUpload.StoragePermissionCallback

/**
 * The form screen: a scrolling column of field layouts ([ZCFieldlLayoutAndroid]) with a progress
 * overlay. It asks for storage permission and runs the file picker for its file-upload fields,
 * keeps the files picked for upload, and reports user input on a field to [onUserInputListener].
 */
open class FormFragment : Fragment() {

    /** Set once the user has changed something, so leaving the form asks first. */
    var exitFormWithAlert: Boolean = false

    /** The id, inside [fragmentView], of the progress overlay shown while a file is read. */
    open val progressBarId: Int = R.id.form_progressbar_layout

    open val fragmentView: View?
        get() = view

    /** Files picked in this form and waiting to be uploaded with it, by field. */
    val filesToUpload: MutableMap<ZCField, ZCRecordValue> = LinkedHashMap()

    /** Told when the user has changed a field's value. */
    var onUserInputListener: ((ZCField) -> Unit)? = null

    private var pendingPermissionCallback: StoragePermissionCallback? = null
    private var pendingFileResultHandler: FileUploadResultHandler? = null

    private val storagePermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val callback = pendingPermissionCallback ?: return@registerForActivityResult
            pendingPermissionCallback = null
            if (granted) callback.onPermissionGranted() else callback.onPermissionDenied()
        }

    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            val handler = pendingFileResultHandler ?: return@registerForActivityResult
            pendingFileResultHandler = null
            val status = if (uri != null) FileUploadActivityResult.STATUS_FILE_SELECTED else FileUploadActivityResult.STATUS_CANCELLED
            handler.onFileUploadActivityResult(FileUploadActivityResult(status, uri))
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.form_fragment_layout, container, false)

    /** Adds the layout of [field] at the end of the form and returns it. */
    fun addFieldLayout(field: ZCField): ZCFieldlLayoutAndroid {
        val fieldLayout = ZCFieldlLayoutAndroid(this, field)
        requireView().findViewById<LinearLayout>(R.id.form_fields_container).addView(fieldLayout)
        return fieldLayout
    }

    /** Moves focus from the focused input to the form itself (closing its keyboard input). */
    fun requestFocusToParent() {
        view?.findViewById<View>(R.id.form_fields_container)?.requestFocus()
    }

    /** Keeps the file picked for [field] for upload with the form, or drops it when none is selected. */
    fun checkAndDoUploadFile(field: ZCField, recValue: ZCRecordValue) {
        if (recValue.isFileSelected && !recValue.filePath.isNullOrEmpty()) {
            filesToUpload[field] = recValue
        } else {
            filesToUpload.remove(field)
        }
    }

    /** Reports that the user changed [field]. */
    fun checkAndCallOnUserInput(field: ZCField) {
        exitFormWithAlert = true
        onUserInputListener?.invoke(field)
    }

    /** Asks the user for storage permission and answers [callback]. */
    fun requestStoragePermission(callback: StoragePermissionCallback) {
        pendingPermissionCallback = callback
        storagePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /** Opens the system file picker and hands its answer to [handler]. */
    fun launchFilePicker(handler: FileUploadResultHandler) {
        pendingFileResultHandler = handler
        filePickerLauncher.launch("*/*")
    }
}
