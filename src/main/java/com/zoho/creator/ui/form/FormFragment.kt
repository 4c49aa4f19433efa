package com.zoho.creator.ui.form

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.zoho.creator.framework.api.FormAPI
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.model.ZCRecordValue
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.utils.JSONParserNew
import com.zoho.creator.ui.form.fileUpload.FileUploadActivityResult
import com.zoho.creator.ui.form.fileUpload.FileUploadResultHandler
import com.zoho.creator.ui.form.fileUpload.StoragePermissionCallback
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.io.File

/**
 * The form screen: a scrolling column of field layouts ([ZCFieldlLayoutAndroid]) with a progress
 * overlay. It asks for storage permission and runs the file picker for its file-upload fields,
 * uploads the files picked, and reports user input on a field to [onUserInputListener].
 */
open class FormFragment : Fragment() {

    /** Set once the user has changed something, so leaving the form asks first. */
    var exitFormWithAlert: Boolean = false

    /** The id, inside [fragmentView], of the progress overlay shown while a file is read. */
    open val progressBarId: Int = R.id.form_progressbar_layout

    open val fragmentView: View?
        get() = view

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

    /**
     * Uploads the file picked for [field] to the server's form file-upload call and keeps the id it
     * answers in [recValue]'s fileValueId, by which the form submits the file. A failed upload
     * leaves no id.
     */
    fun checkAndDoUploadFile(field: ZCField, recValue: ZCRecordValue) {
        val path = recValue.filePath
        recValue.fileValueId = null
        if (!recValue.isFileSelected || path.isNullOrEmpty()) return
        val file = File(path)
        lifecycleScope.launch {
            try {
                val reply = JSONObject(NetworkUtil.postFileUsingMultipart(
                    FormAPI.getFileUploadURL(), "Form file upload API", "file", file, recValue.fileName ?: file.name))
                if (JSONParserNew.parseCodeInResponse(reply) == 3000) recValue.fileValueId = reply.optString("file_id")
            } catch (e: Exception) {
                e.printStackTrace()
            }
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
