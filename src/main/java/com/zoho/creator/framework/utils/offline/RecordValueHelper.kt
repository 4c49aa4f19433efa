/*
 * Declares one builder for each kind of field value, generic over the field type and the value
 * type built, so different record models can implement the same set.
 */
package com.zoho.creator.framework.utils.offline

import com.zoho.creator.framework.model.components.form.ZCChoice

/** Builds a record value of type [R] for a field of type [F], one overload per kind of value. */
interface RecordValueHelper<F, R> {
    fun createRecordValue(field: F, value: String?): R
    fun createRecordValue(field: F, choiceValues: List<ZCChoice>): R
    fun createRecordValue(field: F, value: String?, choiceValue: ZCChoice?): R
    /**
     * The URL and subform overloads both take four arguments; a List as the second argument
     * selects the subform one.
     */
    fun createRecordValue(field: F, url: String?, urlTitle: String?, urlLinkName: String?): R
    fun createRecordValue(field: F, value: String?, subformEntries: List<Map<String, String>>, subformDisplayValue: String?): R
    fun createRecordValue(field: F, prefix: String?, firstName: String?, lastName: String?, suffix: String?): R
    fun createRecordValue(
        field: F, addressLine1: String?, addressLine2: String?, districtCity: String?, stateProvince: String?,
        postalCode: String?, country: String?, latitude: String?, longitude: String?
    ): R
    /**
     * Image values carry annotation JSON beside the file name, while plain files can take a local
     * path instead.
     */
    fun createRecordValueForImage(field: F, value: String?, fileName: String, annotateJson: String): R
    fun createRecordValueForFile(field: F, value: String?, fileName: String): R
    fun createRecordValueForFile(field: F, value: String?, fileName: String, filePath: String): R
    fun createRecordValueGeneric(field: F, fileValue: Any?): R
}
