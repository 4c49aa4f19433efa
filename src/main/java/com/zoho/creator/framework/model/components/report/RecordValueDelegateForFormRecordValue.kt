/*
 * Adapts a form-side record value to the report-side ZCRecordValue type, so code written for
 * report values can read a form value. The column is built once, at construction, from the form
 * field's name, type, display name and number format. Later changes to the form field therefore do
 * not reach getField. Every getter is overridden to read the wrapped value live.
 */
package com.zoho.creator.framework.model.components.report

import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.model.ZCRecordValue as FormRecordValue

/**
 * Shows a form record value through the report record value API: every read goes to the wrapped
 * form value, so later edits to it show through.
 */
class RecordValueDelegateForFormRecordValue(val recordValue: FormRecordValue) : ZCRecordValue(
    recordValue.field.let { ZCColumn(it.fieldName, it.type, it.displayName, it.numberFormat) }
) {
    // Setters are not overridden, so a set call on this object writes base class fields that these
    // getters never read; change the wrapped recordValue instead.
    override fun getValue(): String? = recordValue.value
    override fun getChoiceValue(): ZCChoice? = recordValue.choiceValue
    override fun getChoiceValues(): List<ZCChoice> = recordValue.choiceValues
    override fun getUrlValue(): String? = recordValue.urlValue
    override fun getUrlTitleValue(): String? = recordValue.urlTitleValue
    override fun getUrlLinkNameValue(): String? = recordValue.urlLinkNameValue
    override fun getSubformEntriesKeyValueList(): List<Map<String, String>> = recordValue.subformEntries
    override fun getSubformDisplayValue(): String? = recordValue.subformDisplayValue
    override fun getFileName(): String? = recordValue.fileName
    override fun getFileValue(): Any? = recordValue.fileValue
    // A null form path becomes "", which keeps the base class rule that the file path is never
    // null.
    override fun getFilePath(): String = recordValue.filePath ?: ""
    override fun getPrefixValue(): String? = recordValue.prefixValue
    override fun getFirstNameValue(): String? = recordValue.firstNameValue
    override fun getLastNameValue(): String? = recordValue.lastNameValue
    override fun getSuffixValue(): String? = recordValue.suffixValue
    override fun getAddressLine1Value(): String? = recordValue.addressLine1Value
    override fun getAddressLine2Value(): String? = recordValue.addressLine2Value
    override fun getDistrictCityValue(): String? = recordValue.districtCityValue
    override fun getStateProvinceValue(): String? = recordValue.stateProvinceValue
    override fun getPostalCodeValue(): String? = recordValue.postalCodeValue
    override fun getCountryValue(): String? = recordValue.countryValue
    override fun getLatitude(): String? = recordValue.latitude
    override fun getLongitude(): String? = recordValue.longitude
}
