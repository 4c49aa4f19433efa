/*
 * Lets a form's file-upload field take a file the user picked: after a storage permission check,
 * the chosen URI is read on an IO coroutine. The read works out the file's name, size and coarse
 * type, locates or copies the file to a path and, for images, decodes a rotated preview bitmap.
 * The result then returns to the main thread, which either switches the field's views to an image
 * or file preview or shows an alert. On success it asks the fragment to upload the file and report
 * user input. The ZCRecordValue is shared state: the background step writes its file path and
 * image metadata, and the UI step writes its name, type and preview value.
 */
package com.zoho.creator.ui.form.fileUpload

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zoho.creator.framework.model.components.form.model.ZCRecordValue
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.ui.base.ZCBaseUtil
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.form.R
import com.zoho.creator.ui.form.ZCFieldlLayoutAndroid
import com.zoho.creator.ui.form.ZCFormUtil
import com.zoho.creator.ui.form.base.FormUtilBase
import com.zoho.creator.ui.form.base.common.FormPermissionUtil
import java.io.FileNotFoundException
import java.io.IOException
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.apache.commons.imaging.Imaging

/**
 * Keeps no state of its own; everything goes through the field layout, its fragment and its
 * ZCRecordValue.
 */
object FileUploadFieldHelper {
    /**
     * Starts a pick by asking for storage permission first. The callback receives the field layout
     * in both arguments, and what runs after the check is left to that callback.
     */
    fun createFileUploadRequest(fieldLayout: ZCFieldlLayoutAndroid) {
        FormPermissionUtil.checkStoragePermission(
            fieldLayout.mActivity!!,
            fieldLayout.fragment,
            StoragePermissionCallback(fieldLayout, fieldLayout)
        )
    }

    // Result flag: 0 = file read, 1 = file could not be loaded, 2 = file larger than 50 MB
    @Throws(IOException::class)
    private fun getBitmapOrInputStreamResultFromFileUri(fileUri: Uri, recValue: ZCRecordValue, activity: AppCompatActivity?): FileUploadResult {
        // Builds the result in this order: name and size from the URI, then a coarse type, then
        // the 50 MB gate, then locating or copying the file and, for images, the preview. The flag
        // starts at 0, so only the failure branches change it.
        val fileUploadResult = FileUploadResult()
        fileUploadResult.flag = 0
        val contentResolver = activity!!.contentResolver
        var fileMimeType = ""
        val scheme = fileUri.scheme
        // For file URIs the name is the last path segment. The type is "image" only when the text
        // after the last dot is in supportedImageFormats, e.g. "scan.png" yields "png", while
        // "README" has one segment and yields no extension.
        if (scheme == ContentResolver.SCHEME_FILE) {
            fileUploadResult.fileName = fileUri.lastPathSegment
            fileUploadResult.fileName?.let {
                val fileNameSplittedArray = it.split("\\.".toRegex()).toTypedArray()
                val extension = if (fileNameSplittedArray.size > 1) fileNameSplittedArray.last() else null
                fileMimeType = if (extension != null) {
                    if (ZCBaseUtil.supportedImageFormats.contains(extension)) {
                        "image"
                    } else ""
                } else ""
                try {
                    val inputStream = contentResolver.openInputStream(fileUri)
                    // Size comes from available() on a newly opened stream, which use closes. Any
                    // failure, a null stream included, sets flag 1, but the steps below still run.
                    fileUploadResult.size = inputStream!!.use { it.available().toLong() }
                } catch (e: Exception) {
                    fileUploadResult.flag = 1
                }
            }
        } else if (scheme == ContentResolver.SCHEME_CONTENT) {
            // The content type is only cut at the slash, so "image/jpeg" becomes "image", and a
            // null type leads to the document path.
            val mimeType = contentResolver.getType(fileUri)
            val cursor = contentResolver.query(fileUri, null, null, null, null)
            // The cursor is closed on every path, an empty or failing one included.
            cursor.use { if (cursor != null && cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                // A missing column gives an index below zero and is skipped, leaving the name or
                // size as it was. A null name is then turned into "" so later code sees a non-null
                // name.
                if (nameIndex >= 0) {
                    fileUploadResult.fileName = cursor.getString(nameIndex)
                }
                if (sizeIndex >= 0) {
                    fileUploadResult.size = cursor.getLong(sizeIndex)
                }
                if (fileUploadResult.fileName == null) fileUploadResult.fileName = ""
                mimeType?.let {
                    fileMimeType = it.split("/".toRegex()).toTypedArray()[0]
                }
            } else {
                // An empty or null cursor marks the file as unloadable; processing goes on and the
                // UI step shows the load error. Any scheme other than file or content runs neither
                // block, so the type stays empty and the document branch is taken.
                fileUploadResult.flag = 1
            } }
        }
        val fileSize = fileUploadResult.size
        // Integer division drops the remainder, so 50,999,999 bytes gives 50 and passes, while
        // 51,000,000 gives 51 and sets flag 2, which replaces an earlier flag 1.
        if (fileSize / (1000*1000) <= 50) {
            if (fileMimeType == "image") {
                fileUploadResult.imageFileSelected = true
                try {
                    val inputStream = activity.contentResolver.openInputStream(fileUri)
                    // Metadata read errors are only printed; use closes the stream either way.
                    inputStream.use { recValue.imageMetaData = Imaging.getMetadata(it, fileUploadResult.fileName) }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                var destinationUri = ZCFormUtil.getPath(activity, fileUri)
                val rotation = ZCFormUtil.getRotation(activity, fileUri)
                // Without metadata the image is always copied through storeOriginalImageToFile
                // with the extra true argument. With metadata it is copied only when getPath finds
                // no path for the URI.
                if (recValue.imageMetaData == null) {
                    destinationUri = ZCFormUtil.storeOriginalImageToFile(fileUri, activity, fileUploadResult.fileName?:"", true)
                } else if (destinationUri == null) {
                    destinationUri = ZCFormUtil.storeOriginalImageToFile(fileUri, activity, fileUploadResult.fileName ?: "")
                }
                recValue.filePath = destinationUri
                // The preview is decoded with 900 and 900 as the size arguments and rotated by the
                // angle getRotation read. A failed decode leaves bitmap null, which the UI step
                // reports as a retrieval failure.
                val bitMap = ZCFormUtil.decodeBitMapFromURI(activity, fileUri, 900, 900)
                fileUploadResult.bitmap = if (bitMap != null) ZCFormUtil.rotateBitmap(bitMap, rotation) else null
            } else {
                fileUploadResult.imageFileSelected = false
                try {
                    // A null or empty path from getPath makes storeDocumentToFile copy the
                    // document. A FileNotFoundException leaves filePath as it was, and the UI step
                    // then accepts the file only if filePath is non-empty.
                    var destinationUri = ZCFormUtil.getPath(activity, fileUri)
                    if (destinationUri == null || destinationUri.isEmpty()) {
                        destinationUri = FormUtilBase.storeDocumentToFile(fileUri, activity, fileUploadResult.fileName ?: "")
                    }
                    recValue.filePath = destinationUri
                } catch (e: FileNotFoundException) {
                }
            }
        } else {
            fileUploadResult.flag = 2
        }
        return fileUploadResult
    }

    /**
     * Runs on the main thread with the read's result. It switches the field's views to the
     * matching preview or shows an alert, and returns true only when a file was accepted. Every
     * return path hides the progress bar and re-enables the edit text first.
     */
    private fun getFileRetrievalStatusAndSetToFieldUI(
        fieldLayout: ZCFieldlLayoutAndroid,
        recValue: ZCRecordValue,
        fileUploadResult: FileUploadResult,
        relLayoutProgressBar: RelativeLayout,
        fileSelectEditText: ZCCustomEditText
    ): Boolean {
        val field = recValue.field
        if (fileUploadResult.flag == 0) {
            if (!fileUploadResult.imageFileSelected) {
                // A document is accepted only with a non-empty name and a non-empty stored path;
                // otherwise the retrieval alert is shown.
                if (fileUploadResult.fileName != null && fileUploadResult.fileName!!.isNotEmpty() && recValue.filePath != null && recValue.filePath!!.isNotEmpty()) {
                    field.recordValue!!.fileUploadImageType = false
                    recValue.isFileSelected = true
                    if (fileUploadResult.fileName!!.contains(
                            " "
                        )
                    ) {
                        // Spaces become underscores before the length check, so "my file.pdf" is
                        // shown and stored as "my_file.pdf".
                        fileUploadResult.fileName = fileUploadResult.fileName!!.replace(" ", "_")
                    }
                    // Names over 50 characters keep their first dot-separated segment, cut so the
                    // name fits in 50, plus the last one, e.g. "report.v2.final.pdf" becomes
                    // "report.pdf". Names without a dot are cut to 49 characters.
                    if (fileUploadResult.fileName!!.length > 50) {
                        if (fileUploadResult.fileName!!.contains(".")) {
                            val splittedArray = fileUploadResult.fileName!!.split("\\.".toRegex()).toTypedArray()
                            if (splittedArray.isNotEmpty()) {
                                // The first segment keeps at most 49 minus the last segment's
                                // length in characters. With "pdf" it keeps 46, so the name ends
                                // at 46 + 1 + 3 = 50 characters. A last segment of 49 or more
                                // characters leaves the first segment empty.
                                val name = splittedArray[0].substring(0, minOf(splittedArray[0].length, maxOf(0, 49 - splittedArray[splittedArray.size - 1].length)))
                                if (splittedArray.size > 2) {
                                    fileUploadResult.fileName = name + "." + splittedArray[splittedArray.size - 1]
                                } else if (splittedArray.size > 1) {
                                    fileUploadResult.fileName = name + "." + splittedArray[1]
                                }
                            }
                        } else fileUploadResult.fileName =
                            fileUploadResult.fileName!!.substring(0, 49)
                    }
                    // Hides the before-select layout and shows the file preview while hiding the
                    // image preview, the reverse of the image branch below.
                    val fileValueBeforeSelect = fieldLayout.findViewById<RelativeLayout>(R.id.fieldValueBeforeSelect)
                    val previewLayoutAfterSelect = fieldLayout.findViewById<RelativeLayout>(R.id.previewLayoutAfterSelect)
                    fileValueBeforeSelect!!.visibility = View.GONE
                    previewLayoutAfterSelect!!.visibility = View.VISIBLE
                    val previewRelative = fieldLayout.findViewById<RelativeLayout>(R.id.previewImageLayout)
                    val filePreviewLinear = fieldLayout.findViewById<LinearLayout>(R.id.filePreviewLayout)
                    previewRelative!!.visibility = View.GONE
                    filePreviewLinear!!.visibility = View.VISIBLE
                    val filePreviewTextView = fieldLayout.findViewById<ZCCustomTextView>(R.id.filePreviewTextView)
                    filePreviewTextView!!.text = fileUploadResult.fileName
                    val fileIconView = fieldLayout.findViewById<ZCCustomTextView>(R.id.imgViewForFileIconAfterFileUploaded)
                    // With no dot, lastIndexOf gives -1, so the whole name is passed as the
                    // extension; "notes.txt" gives "txt".
                    val fileExtension =
                        fileUploadResult.fileName!!.substring(fileUploadResult.fileName!!.lastIndexOf(".") + 1)
                    fileIconView!!.text = ZCFormUtil.getFileTypeIconString(fileExtension, fieldLayout.mActivity!!)
                    recValue.fileName = fileUploadResult.fileName
                    relLayoutProgressBar.visibility = View.GONE
                    fileSelectEditText.isEnabled = true
                    return true
                } else {
                    ZCBaseUtil.showAlertDialog(
                        fieldLayout.mActivity,
                        fieldLayout.mActivity!!.resources.getString(R.string.could_not_retrieve_file),
                        ""
                    )
                }
            } else {
                // In the image branch, a null bitmap counts as a failed retrieval even when a file
                // path was stored.
                if (fileUploadResult.bitmap == null) {
                    ZCBaseUtil.showAlertDialog(
                        fieldLayout.mActivity,
                        fieldLayout.mActivity!!.resources.getString(R.string.could_not_retrieve_file),
                        ""
                    )
                } else {
                    recValue.fileUploadImageType = true
                    recValue.isFileSelected = true
                    // The text value is cleared, and the bitmap is kept both as the preview
                    // layout's tag and as fileValue.
                    recValue.setValue("")
                    val fileValueBeforeSelect = fieldLayout.findViewById<RelativeLayout>(R.id.fieldValueBeforeSelect)
                    val previewLayoutAfterSelect = fieldLayout.findViewById<RelativeLayout>(R.id.previewLayoutAfterSelect)
                    val previewRelative = fieldLayout.findViewById<RelativeLayout>(R.id.previewImageLayout)
                    val filePreviewLinear = fieldLayout.findViewById<LinearLayout>(R.id.filePreviewLayout)
                    fileValueBeforeSelect!!.visibility = View.GONE
                    previewLayoutAfterSelect!!.visibility = View.VISIBLE
                    filePreviewLinear!!.visibility = View.GONE
                    previewRelative!!.visibility = View.VISIBLE
                    val previewImageView = fieldLayout.findViewById<ImageView>(R.id.previewImageView)
                    previewImageView!!.setImageBitmap(fileUploadResult.bitmap)
                    previewLayoutAfterSelect.tag = fileUploadResult.bitmap
                    recValue.fileValue = fileUploadResult.bitmap
                    // Focus moves to the parent only when some view in the activity currently
                    // holds focus.
                    if (fieldLayout.mActivity!!.currentFocus != null) {
                        fieldLayout.fragment.requestFocusToParent()
                    }
                    if (fileUploadResult.fileName != null) {
                        recValue.fileName = fileUploadResult.fileName
                    }
                    relLayoutProgressBar.visibility = View.GONE
                    fileSelectEditText.isEnabled = true
                    return true
                }
            }
        } else if (fileUploadResult.flag == 1) {
            ZCBaseUtil.showAlertDialog(
                fieldLayout.mActivity,
                fieldLayout.mActivity!!.getString(R.string.file_cannot_be_loaded),
                ""
            )
        } else if (fileUploadResult.flag == 2) {
            // An oversized file logs an analytics event carrying its byte size before the alert is
            // shown.
            val fileInfo: MutableMap<String?, String?> = HashMap(2)
            fileInfo["File size of the file tried to upload"] = fileUploadResult.size.toString()
            ZOHOCreator.addJAnalyticsEvent(4020, fileInfo)
            ZCBaseUtil.showAlertDialog(
                fieldLayout.mActivity,
                fieldLayout.mActivity!!.getString(R.string.form_label_filesizeexceeds),
                ""
            )
        }
        // Every rejected case reaches this point, so the controls are restored before false is
        // returned.
        relLayoutProgressBar.visibility = View.GONE
        fileSelectEditText.isEnabled = true
        return false
    }

    /**
     * Handles a picker result and ignores any status other than STATUS_FILE_SELECTED. The form is
     * marked to warn on exit as soon as a file is selected, even if the URI or record value then
     * turns out to be null.
     */
    fun handleFileUploadResult(result : FileUploadActivityResult, fieldLayout : ZCFieldlLayoutAndroid){
        if(result.status == FileUploadActivityResult.STATUS_FILE_SELECTED){
            fieldLayout.fragment.exitFormWithAlert = true
            result.resultSelectedFileUri?.let {resultSelectedFileUri->
                fieldLayout.recValue?.let { recValue->
                    val relLayoutProgressBar =
                        fieldLayout.fragment.fragmentView!!.findViewById<RelativeLayout>(fieldLayout.fragment.progressBarId)!!
                    // The progress bar is shown and the edit text disabled on the main thread
                    // before the IO work starts. Both stay that way until a result or error is
                    // handled.
                    relLayoutProgressBar.visibility = View.VISIBLE
                    val fileSelectEditText = fieldLayout.findViewById<ZCCustomEditText>(R.id.mediaFieldValueEditText)!!
                    fileSelectEditText.isEnabled = false
                    // The read runs on the IO dispatcher inside the fragment's lifecycleScope, so
                    // it is cancelled with that scope. Views are touched only inside
                    // withContext(Dispatchers.Main).
                    fieldLayout.fragment.lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            var fileUploadResult: FileUploadResult? = null
                            var errorOccured = false
                            try {
                                // Any exception from the read, IOException included, is turned
                                // into errorOccured and the retrieval alert.
                                fileUploadResult = getBitmapOrInputStreamResultFromFileUri(resultSelectedFileUri, recValue, fieldLayout.mActivity)
                            } catch (e: Exception) {
                                errorOccured = true
                            }
                            withContext(Dispatchers.Main) {
                                if (errorOccured) {
                                    ZCBaseUtil.showAlertDialog(
                                        fieldLayout.mActivity,
                                        fieldLayout.mActivity!!.resources.getString(R.string.could_not_retrieve_file),
                                        ""
                                    )
                                    relLayoutProgressBar.visibility = View.GONE
                                    fileSelectEditText.isEnabled = true
                                } else {
                                    if (fileUploadResult != null && getFileRetrievalStatusAndSetToFieldUI(
                                            fieldLayout,
                                            recValue,
                                            fileUploadResult!!,
                                            relLayoutProgressBar,
                                            fileSelectEditText
                                        )
                                    ) {
                                        // The upload and the user-input callback run only after
                                        // the UI step has accepted the file, with the upload
                                        // first.
                                        fieldLayout.fragment.checkAndDoUploadFile(recValue.field, recValue)
                                        fieldLayout.fragment.checkAndCallOnUserInput(recValue.field)
                                    }
                                }
                            }
                        } catch (e: Exception) {

                        }
                    }
                }
            }
        }

    }
}
