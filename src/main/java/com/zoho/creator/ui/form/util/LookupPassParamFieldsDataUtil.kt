/*
 * Builds the data a lookup field hands over on open, by reading the current values of other fields
 * in the same form that the lookup's mapping names. The public method walks two maps from the
 * field's mapping object. Each map holds a target key and a source link name, and each source is
 * resolved through the private value reader. Entries of the first map fill a key-to-value map.
 * Entries of the second map become a URL-encoded query string. The work is suspending because long
 * text values may be written to a file on the IO dispatcher before their path is passed on.
 */
package com.zoho.creator.ui.form.util

import android.content.Context

import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.model.AddressFieldValues
import com.zoho.creator.framework.model.components.form.model.NameFieldValues
import com.zoho.creator.ui.form.LookUpPassParamDataRequest
import com.zoho.creator.ui.form.base.FormUtilBase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URLEncoder

/**
 * Holds no state, so calls from several coroutines share nothing beyond the fields they read.
 */
object LookupPassParamFieldsDataUtil {

    /**
     * Returns null only when the field has no mapping object; otherwise it returns a request whose
     * result map and query string are both set, possibly empty.
     */
    suspend fun getLookupPassParamParcelableDataObject(field: ZCField, context: Context): LookUpPassParamDataRequest? {
        if (field.lookUpPassParamMappingFieldsDataObject != null) {
            var mappingFieldsDataHashMap = field.lookUpPassParamMappingFieldsDataObject!!.mappingFieldsLinkNameHashMap
            var queryParamMapLinkNameHashMap = field.lookUpPassParamMappingFieldsDataObject!!.queryParamMappingFieldsLinkNameHashMap

            var lookUpPassParamDataObject = LookUpPassParamDataRequest()
            var resultHashMap = HashMap<String, Any>()


            // Empty strings are dropped, but non-String values are kept as they are. For example,
            // a NAME field with every part null still yields NameFieldValues("", "", "", ""), and
            // that entry is stored.
            for (entry in mappingFieldsDataHashMap) {
                var value = getFieldValueForMappingFields(field,entry.value,context,false)
                if (value != null) {
                    if (value is String) {
                        if (value.length>0) {
                            resultHashMap.put(entry.key, value)
                        }
                    } else {
                        resultHashMap.put(entry.key,value)
                    }
                }
            }
            lookUpPassParamDataObject.resultHashMap = resultHashMap


            var lookUpQueryHashMap = HashMap<String, String>()
            for (entry in queryParamMapLinkNameHashMap) {
                // Passing true sends multi-line and rich text fields down the plain value branch,
                // so the query gets their raw text rather than a file path.
                var value = getFieldValueForMappingFields(field,entry.value,context,true)
                // Only non-empty strings survive here. Name, address, AR or other non-String
                // values read for the query are silently skipped.
                if (value != null  && value is String && value.length>0) {
                    lookUpQueryHashMap.put(entry.key, value)
                }
            }
            lookUpPassParamDataObject.lookUpQueryString = getQueryStringForQueryParamFields(lookUpQueryHashMap)

            return lookUpPassParamDataObject
        }
        return null
    }

    /**
     * Resolves a link name to a value. A dotted name such as "Name1.part" selects one part of a
     * compound field. A plain name selects a whole field. Returns null when the field is absent or
     * nothing matches.
     */
    private suspend fun getFieldValueForMappingFields(field: ZCField, linkNameOfFields: String, context: Context, isForMappingQueryFields : Boolean): Any? {
        var value : Any? = null
        if (linkNameOfFields.contains(".")) {
            // Only the first two pieces are used. "a.b.c" gives component "a" and label "b", and
            // the rest is ignored.
            var componentLinkNameAndLabelName = linkNameOfFields.split(".")
            var componentLinkName = componentLinkNameAndLabelName.get(0)
            var componentLabelName = componentLinkNameAndLabelName.get(1)

            // If the form is null or has no field with this link name, value stays null and the
            // caller drops the entry.
            var nameOrAddressField = field.baseForm?.getField(componentLinkName)
            if (nameOrAddressField != null) {
                // Labels are compared in this fixed order and the first match wins, so a label
                // equal to two part names yields the earlier one. A label matching none leaves
                // value null.
                if (componentLabelName == nameOrAddressField.prefixLabelName) {
                    value = nameOrAddressField.recordValue?.prefixValue
                } else if (componentLabelName == nameOrAddressField.suffixLabelName) {
                    value = nameOrAddressField.recordValue?.suffixValue
                } else if (componentLabelName == nameOrAddressField.firstNameLabelName) {
                    value = nameOrAddressField.recordValue?.firstNameValue
                } else if (componentLabelName == nameOrAddressField.lastNameLabelName) {
                    value = nameOrAddressField.recordValue?.lastNameValue
                } else if (componentLabelName == nameOrAddressField.addressLine1LabelName) {
                    value = nameOrAddressField.recordValue?.addressLine1Value
                } else if (componentLabelName == nameOrAddressField.addressLine2LabelName) {
                    value = nameOrAddressField.recordValue?.addressLine2Value
                } else if (componentLabelName == nameOrAddressField.districtCityLabelName) {
                    value = nameOrAddressField.recordValue?.districtCityValue
                } else if (componentLabelName == nameOrAddressField.stateProvinceLabelName) {
                    value = nameOrAddressField.recordValue?.stateProvinceValue
                } else if (componentLabelName == nameOrAddressField.postalCodeLabelName) {
                    value = nameOrAddressField.recordValue?.postalCodeValue
                } else if (componentLabelName == nameOrAddressField.countryLabelName) {
                    value = nameOrAddressField.recordValue?.countryValue
                } else if (componentLabelName == nameOrAddressField.latitudeLabelName) {
                    value =  nameOrAddressField.recordValue?.latitude
                } else if (componentLabelName == nameOrAddressField.longitudeLabelName) {
                    value =  nameOrAddressField.recordValue?.longitude
                }

            }
        } else {
            var fieldForMapping = field.baseForm?.getField(linkNameOfFields)
            if (fieldForMapping != null) {
                // A whole NAME field becomes one object, with each missing part replaced by "".
                // Note that the constructor takes firstName and lastName before prefix and suffix,
                // which is not the order they are read.
                if (fieldForMapping.type == ZCFieldType.NAME) {
                    var prefix = ""
                    if (fieldForMapping.recordValue?.prefixValue != null) {
                        prefix = fieldForMapping.recordValue?.prefixValue!!
                    }

                    var firstName = ""
                    if (fieldForMapping.recordValue?.firstNameValue != null) {
                        firstName = fieldForMapping.recordValue?.firstNameValue!!
                    }

                    var lastName = ""
                    if (fieldForMapping.recordValue?.lastNameValue != null) {
                        lastName = fieldForMapping.recordValue?.lastNameValue!!
                    }

                    var suffix = ""
                    if (fieldForMapping.recordValue?.suffixValue != null) {
                        suffix = fieldForMapping.recordValue?.suffixValue!!
                    }

                    // The constructor argument order here is firstName, lastName, prefix, suffix.
                    value = NameFieldValues(firstName, lastName, prefix, suffix)
                } else if (fieldForMapping.type == ZCFieldType.ADDRESS) {
                    var addressLine1 = ""
                    if (fieldForMapping.recordValue?.addressLine1Value != null) {
                        addressLine1 = fieldForMapping.recordValue?.addressLine1Value!!
                    }

                    var addressLine2 = ""
                    if (fieldForMapping.recordValue?.addressLine2Value != null) {
                        addressLine2 = fieldForMapping.recordValue?.addressLine2Value!!
                    }

                    var districtCity = ""
                    if (fieldForMapping.recordValue?.districtCityValue != null) {
                        districtCity = fieldForMapping.recordValue?.districtCityValue!!
                    }

                    var stateProvince = ""
                    if (fieldForMapping.recordValue?.stateProvinceValue != null) {
                        stateProvince = fieldForMapping.recordValue?.stateProvinceValue!!
                    }

                    var postalCodeValue = ""
                    if (fieldForMapping.recordValue?.postalCodeValue != null) {
                        postalCodeValue = fieldForMapping.recordValue?.postalCodeValue!!
                    }

                    var countryValue = ""
                    if (fieldForMapping.recordValue?.countryValue != null) {
                        countryValue = fieldForMapping.recordValue?.countryValue!!
                    }

                    var latitude = ""
                    if (fieldForMapping.recordValue?.latitude != null) {
                        latitude = fieldForMapping.recordValue?.latitude!!
                    }

                    var longitude = ""
                    if (fieldForMapping.recordValue?.longitude != null) {
                        longitude = fieldForMapping.recordValue?.longitude!!
                    }

                    value = AddressFieldValues(addressLine1, addressLine2, districtCity, stateProvince, postalCodeValue, countryValue, latitude, longitude)
                } else if (fieldForMapping.isSingleChoiceField) {
                    value = fieldForMapping.recordValue?.choiceKeyForMapping
                } else if (fieldForMapping.isMultiChoiceField) {
                    value = fieldForMapping.recordValue?.choicesStringForMapping
                } else if (fieldForMapping.type == ZCFieldType.AR_FIELD) {
                    value = fieldForMapping.recordValue?.selectedARModel
                } else if ((fieldForMapping.type == ZCFieldType.MULTI_LINE || fieldForMapping.type == ZCFieldType.RICH_TEXT) && !isForMappingQueryFields) {
                    // Multi-line and rich text values are written to a file and passed by its path
                    var textValue = fieldForMapping.recordValue?.value
                    // Null or empty text skips the file write, so value stays null and the entry
                    // is dropped.
                    if (textValue != null && textValue.length > 0) {
                        var rawText : String = textValue
                        // The write runs on the IO dispatcher. Because value is assigned inside
                        // this block, the method resumes with the path already set.
                        withContext(Dispatchers.IO) {
                            try {
                                // On any exception the error is printed and value stays null, so
                                // the caller leaves this key out instead of failing the whole
                                // request.
                                value = FormUtilBase.writeTextToFileAndReturnFilePath(context, rawText)
                            } catch (e: Exception) {
                                println("Exception encountered on writing files for LookupPassParam feature : " + e.message)
                                e.printStackTrace()
                            }
                        }
                    }
                } else {
                    // Every other field type, and multi-line or rich text when building the query,
                    // passes recordValue.value through unchanged.
                    value = fieldForMapping.recordValue?.value
                }
            }
        }
        return value
    }

    /**
     * Joins pairs as key=value with "&" between them, each value URL-encoded. For example,
     * {a=1, b=x&y} gives "a=1&b=x%26y", in HashMap iteration order, which is not the mapping order.
     * An empty map gives "".
     */
    private fun getQueryStringForQueryParamFields(lookupQueryHashMap: HashMap<String, String>) : String {
        var lookupQueryAsString = ""
        for (entry in lookupQueryHashMap) {
            // Keys are not encoded. URLEncoder applies form encoding, so a space in a value
            // becomes "+" and "&" becomes "%26".
            var queryString = entry.key + "=" + URLEncoder.encode(entry.value, "UTF-8")
            // The first pair is added without a separator, which keeps the string from starting
            // with "&".
            if (lookupQueryAsString.length==0) {
                lookupQueryAsString = queryString
            } else {
                lookupQueryAsString += "&" + queryString
            }
        }
        return lookupQueryAsString
    }

}
