/*
 * Converts record values between the report-side and form-side ZCRecordValue types used offline.
 * Going from form to report only wraps the value in a delegate. Going from report to form, the
 * public overloads first settle on a form ZCField and a helper. The field is looked up in the form
 * by name, or built from the report column. The helper is the one passed in, or a new
 * FormRecordValueHelperForOffline. The private overload then picks the helper factory call that
 * matches the column type, so each field kind hands over only the parts it uses.
 */
package com.zoho.creator.framework.utils.offline

import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.form.model.ZCRecordValue
import com.zoho.creator.framework.model.components.report.RecordValueDelegateForFormRecordValue
import com.zoho.creator.framework.model.offline.OfflineRecordValue
import com.zoho.creator.framework.utils.NumberFormattingUtil
import com.zoho.creator.framework.utils.components.form.FormRecordValueHelperForOffline

object RecordValueMapper {

    fun convertToReportRecordValue(recordValue:ZCRecordValue):com.zoho.creator.framework.model.components.report.ZCRecordValue{
        return RecordValueDelegateForFormRecordValue(recordValue)
    }

    fun convertToFormRecordValue(recordValue:com.zoho.creator.framework.model.components.report.ZCRecordValue): ZCRecordValue {
        // With no form, the field is always built from the report column, and the default offline
        // helper is used.
        return convertToFormRecordValue(null,recordValue)
    }

    fun convertToFormRecordValue(form:ZCForm?,recordValue:com.zoho.creator.framework.model.components.report.ZCRecordValue,helper: RecordValueHelper<ZCField, ZCRecordValue>? = null): ZCRecordValue {
        val column = recordValue.field
        val recordValueHelper = helper ?: FormRecordValueHelperForOffline()
        // The fallback field copies the column's numberFormat, so the field passed on carries the
        // same format as the column.
        val formField = form?.getField(column.fieldName)?: ZCField(column.fieldName,column.type,column.displayName).apply {
            numberFormat = column.numberFormat
        }
        return convertToFormRecordValue(formField,recordValue,recordValueHelper)
    }

    private fun convertToFormRecordValue(field:ZCField,value:com.zoho.creator.framework.model.components.report.ZCRecordValue, helper: RecordValueHelper<ZCField,ZCRecordValue>): ZCRecordValue {
        val column = value.field
        return when {
            // Multi-choice values pass only the list of selected choices, while single-choice
            // values below pass both the raw value and the choice object.
            ZCFieldType.isMultiChoiceField(column.type) -> {
                helper.createRecordValue(field,value.getChoiceValues())
            }

            ZCFieldType.isSingleChoiceField(column.type) -> {
                helper.createRecordValue(field,value.value,value.choiceValue)
            }

            column.type == ZCFieldType.URL -> {
                helper.createRecordValue(field,value.urlValue,value.urlTitleValue,value.urlLinkNameValue)
            }

            column.type == ZCFieldType.SUB_FORM -> {
                helper.createRecordValue(field,value.value,value.getSubformEntriesKeyValueList(),value.subformDisplayValue)
            }

            // Photo and signature values are checked in order. An offline value with annotation
            // JSON builds an image value with annotations. A value with no file name falls back to
            // the generic call with fileValue. Any other value is built as a file from its value
            // and file name.
            ZCFieldType.isPhotoField(column.type) || column.type == ZCFieldType.SIGNATURE -> {
                if(value is OfflineRecordValue && value.annotateJson.isNotEmpty()){
                    return helper.createRecordValueForImage(field,value.value,value.fileName!!,value.annotateJson)
                }
                if(value.fileName.isNullOrEmpty()){
                    return helper.createRecordValueGeneric(field,value.fileValue)
                }
                helper.createRecordValueForFile(field,value.value,value.fileName!!)
            }

            column.type == ZCFieldType.AUDIO || column.type == ZCFieldType.VIDEO -> {
                // Audio and video are chosen by filePath rather than file name: a non-empty local
                // path builds a file value with that path, and otherwise fileValue goes through
                // the generic call.
                if(value.filePath.isNotEmpty()){
                    helper.createRecordValueForFile(field,value.value,value.fileName!!,value.filePath)
                }else{
                    helper.createRecordValueGeneric(field,value.fileValue)
                }
            }

            column.type == ZCFieldType.NAME -> {
                helper.createRecordValue(field,value.getPrefixValue(),value.getFirstNameValue(),value.getLastNameValue(),value.getSuffixValue())
            }

            column.type == ZCFieldType.ADDRESS -> {
                helper.createRecordValue(field,
                    value.addressLine1Value,
                    value.addressLine2Value,
                    value.districtCityValue,
                    value.stateProvinceValue,
                    value.postalCodeValue,
                    value.countryValue,
                    value.latitude,
                    value.longitude)
            }
            else -> {
                // Number, currency and decimal values are turned from the column's display format
                // back to raw data. If givenFormatToRawData returns null, an empty string is sent
                // instead of the formatted text.
                val valueToSent = if (column.type == ZCFieldType.NUMBER || column.type == ZCFieldType.CURRENCY || column.type == ZCFieldType.DECIMAL) {
                    NumberFormattingUtil.givenFormatToRawData(value.value, column.numberFormat) ?: ""
                } else value.value
                helper.createRecordValue(field,valueToSent)
            }
        }
    }
}
