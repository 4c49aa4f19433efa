/*
 * Builds the views of one form field by inflating a layout chosen by the field's type. For name
 * and address fields, each part is shown or hidden by the field's flags and hinted with its label.
 * For file-upload fields, tapping the box starts a file pick. As the FileUploadResultHandler, it
 * receives the picker's answer and passes it, with itself, to FileUploadFieldHelper. doFieldClick
 * handles a tap on the field for every type.
 */
package com.zoho.creator.ui.form

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.model.ZCRecordValue
import com.zoho.creator.ui.base.ZCCustomEditText
import com.zoho.creator.ui.base.ZCCustomTextView
import com.zoho.creator.ui.form.fileUpload.FileUploadActivityResult
import com.zoho.creator.ui.form.fileUpload.FileUploadFieldHelper
import com.zoho.creator.ui.form.fileUpload.FileUploadResultHandler

/**
 * The views of one form field inside [fragment]: a name, address, file-upload or single input
 * layout chosen by the field's type, each wrapped in the box R.id.fieldLayout.
 */
class ZCFieldlLayoutAndroid(val fragment: FormFragment, val field: ZCField) :
    LinearLayout(fragment.requireContext()), FileUploadResultHandler {

    /**
     * This is null when the fragment is not attached or its host is not an AppCompatActivity.
     */
    val mActivity: AppCompatActivity? = fragment.activity as? AppCompatActivity

    /** The record value this layout edits. */
    var recValue: ZCRecordValue? = field.recordValue

    init {
        orientation = VERTICAL
        val layoutId = when (field.type) {
            ZCFieldType.NAME -> R.layout.form_field_name
            ZCFieldType.ADDRESS -> R.layout.form_field_address
            ZCFieldType.FILE_UPLOAD -> R.layout.form_field_file_upload
            else -> R.layout.form_field_single_input
        }
        // Attaching to this layout adds the inflated views as its children, so the findViewById
        // calls below can find them.
        LayoutInflater.from(context).inflate(layoutId, this, true)
        // A layout without a label view leaves the label unset.
        findViewById<ZCCustomTextView>(R.id.fieldLabelTextView)?.text = field.displayName
        when (field.type) {
            ZCFieldType.NAME -> {
                // Each part named here must exist in the inflated layout, because showPart looks
                // it up without a null check.
                showPart(R.id.fieldValueEditTextPrefix, field.isPrefix, field.prefixLabelName)
                showPart(R.id.fieldValueEditTextFirstName, field.isFirstName, field.firstNameLabelName)
                showPart(R.id.fieldValueEditTextLastName, field.isLastName, field.lastNameLabelName)
                showPart(R.id.fieldValueEditTextSuffix, field.isSuffix, field.suffixLabelName)
            }
            ZCFieldType.ADDRESS -> {
                showPart(R.id.fieldValueEditTextAddressLine1, field.isAddressLine1, field.addressLine1LabelName)
                showPart(R.id.fieldValueEditTextAddressLine2, field.isAddressLine2, field.addressLine2LabelName)
                showPart(R.id.fieldValueEditTextCity, field.isDistrictCity, field.districtCityLabelName)
                showPart(R.id.fieldValueEditTextState, field.isStateProvince, field.stateProvinceLabelName)
                showPart(R.id.fieldValueEditTextPostalCode, field.isPostalCode, field.postalCodeLabelName)
                showPart(R.id.fieldValueEditTextCountry, field.isCountry, field.countryLabelName)
            }
            ZCFieldType.FILE_UPLOAD -> {
                findViewById<View>(R.id.mediaFieldValueEditText).setOnClickListener { doFieldClick() }
            }
            else -> {}
        }
    }

    private fun showPart(id: Int, enabled: Boolean, label: String?) {
        val part = findViewById<ZCCustomEditText>(id)
        // A hidden part is GONE, so it takes no space and firstVisibleInput skips it.
        part.visibility = if (enabled) View.VISIBLE else View.GONE
        part.hint = label
    }

    /** What a tap on the field does: a file-upload field starts a file pick, others open their first input. */
    fun doFieldClick() {
        if (field.type == ZCFieldType.FILE_UPLOAD) {
            FileUploadFieldHelper.createFileUploadRequest(this)
            return
        }
        // Nothing happens when no input is visible, for example a name field with all four parts
        // disabled.
        val input = firstVisibleInput(this) ?: return
        FocusFieldUtil.showKeyboard(input, context)
    }

    /**
     * Searches depth-first in child order. A hidden group hides everything under it, so a visible
     * edit text inside a GONE container is never returned.
     */
    private fun firstVisibleInput(view: View): ZCCustomEditText? {
        if (view.visibility != View.VISIBLE) return null
        if (view is ZCCustomEditText) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                firstVisibleInput(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    override fun onFileUploadActivityResult(result: FileUploadActivityResult) {
        FileUploadFieldHelper.handleFileUploadResult(result, this)
    }
}
