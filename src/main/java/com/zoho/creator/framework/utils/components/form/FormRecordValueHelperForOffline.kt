/*
 * Implements the record value builder for the form model. Each overload makes a new form
 * ZCRecordValue for the field and sets only the properties of its kind. Lists are copied, so the
 * caller's later edits do not reach the built value. The file overload with a path reuses the one
 * without, then adds the path.
 */
package com.zoho.creator.framework.utils.components.form

import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.model.ZCRecordValue
import com.zoho.creator.framework.utils.offline.RecordValueHelper

/** Builds form record values from the parts of a record kept offline. */
class FormRecordValueHelperForOffline : RecordValueHelper<ZCField, ZCRecordValue> {

    override fun createRecordValue(field: ZCField, value: String?) =
        ZCRecordValue(field).apply { this.value = value }

    /**
     * Copied into a new ArrayList, so the given list may be reused or changed afterwards.
     */
    override fun createRecordValue(field: ZCField, choiceValues: List<ZCChoice>) =
        ZCRecordValue(field).apply { this.choiceValues = ArrayList(choiceValues) }

    override fun createRecordValue(field: ZCField, value: String?, choiceValue: ZCChoice?) =
        ZCRecordValue(field).apply {
            this.value = value
            this.choiceValue = choiceValue
        }

    override fun createRecordValue(field: ZCField, url: String?, urlTitle: String?, urlLinkName: String?) =
        ZCRecordValue(field).apply {
            urlValue = url
            urlTitleValue = urlTitle
            urlLinkNameValue = urlLinkName
        }

    override fun createRecordValue(field: ZCField, value: String?, subformEntries: List<Map<String, String>>, subformDisplayValue: String?) =
        ZCRecordValue(field).apply {
            this.value = value
            // The rows are copied only at the list level; the row maps themselves stay shared with
            // the caller.
            this.subformEntries = ArrayList(subformEntries)
            this.subformDisplayValue = subformDisplayValue
        }

    override fun createRecordValue(field: ZCField, prefix: String?, firstName: String?, lastName: String?, suffix: String?) =
        ZCRecordValue(field).apply {
            prefixValue = prefix
            firstNameValue = firstName
            lastNameValue = lastName
            suffixValue = suffix
        }

    override fun createRecordValue(
        field: ZCField, addressLine1: String?, addressLine2: String?, districtCity: String?, stateProvince: String?,
        postalCode: String?, country: String?, latitude: String?, longitude: String?
    ) = ZCRecordValue(field).apply {
        addressLine1Value = addressLine1
        addressLine2Value = addressLine2
        districtCityValue = districtCity
        stateProvinceValue = stateProvince
        postalCodeValue = postalCode
        countryValue = country
        this.latitude = latitude
        this.longitude = longitude
        // True only when both coordinates are non-null and non-empty; latitude "12.9" with
        // longitude "" gives false.
        coordinatesAvailable = !latitude.isNullOrEmpty() && !longitude.isNullOrEmpty()
    }

    override fun createRecordValueForImage(field: ZCField, value: String?, fileName: String, annotateJson: String) =
        ZCRecordValue(field).apply {
            this.value = value
            this.fileName = fileName
            // Only the image builder sets annotation JSON; the file builders leave it untouched.
            this.annotateJson = annotateJson
        }

    override fun createRecordValueForFile(field: ZCField, value: String?, fileName: String) =
        ZCRecordValue(field).apply {
            this.value = value
            this.fileName = fileName
        }

    /**
     * Builds through the three-argument overload so that both stay in step, then adds only
     * filePath.
     */
    override fun createRecordValueForFile(field: ZCField, value: String?, fileName: String, filePath: String) =
        createRecordValueForFile(field, value, fileName).apply { this.filePath = filePath }

    /**
     * Only fileValue is set; value and fileName stay as the constructor left them.
     */
    override fun createRecordValueGeneric(field: ZCField, fileValue: Any?) =
        ZCRecordValue(field).apply { this.fileValue = fileValue }
}
