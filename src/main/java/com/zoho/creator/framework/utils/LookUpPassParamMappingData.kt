/*
 * Copies values from a lookup mapping into a target field's record value, branching on the field's
 * type. The subfield method writes a single part of a name or address field, picked by comparing a
 * subfield link name with the field's label names. The whole-value method writes a
 * NameFieldValues, AddressFieldValues, ARModel or plain String in one call. Both methods return
 * without change when the field or its recordValue is null, or when the value's runtime type does
 * not match the field type. The two instance maps are never touched by the companion functions.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.model.ar.ARModel
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.model.AddressFieldValues
import com.zoho.creator.framework.model.components.form.model.NameFieldValues

class LookUpPassParamMappingData {

    /**
     * Public mutable map from String to String; callers fill and read it, since nothing in this
     * class does.
     */
    var mappingFieldsLinkNameHashMap = HashMap<String, String>()

    /**
     * Second String-to-String map, kept apart from the one above; like it, it is only filled and
     * read by callers.
     */
    var queryParamMappingFieldsLinkNameHashMap = HashMap<String, String>()

    companion object {
        // Writes one part of a NAME or ADDRESS field. Only String values are used, and the if/else
        // chains stop at the first label that matches, so a link name equal to two labels sets
        // only the earlier part.
        fun setMappingValueInRecordValueForCompositeSubFields(field: ZCField?, fieldValue: Any, subFieldLinkName: String) {


            if (field != null) {
                val recordValue = field.recordValue
                if (recordValue != null) {
                    if (field.type == ZCFieldType.NAME) {
                        if (fieldValue is String) {

                            // A prefix is stored only when some choice in prefixValues has exactly
                            // this value. For example, "Dr" is written only if a choice with value
                            // "Dr" exists; otherwise the current prefix stays as it was.
                            if (field.prefixLabelName == subFieldLinkName) {

                                val prefixChoicesList = field.prefixValues
                                for (choice in prefixChoicesList) {
                                    if (choice.value == fieldValue) {
                                        recordValue.setPrefixValue(fieldValue)
                                    }
                                }
                            } else if (field.firstNameLabelName == subFieldLinkName) {
                                recordValue.setFirstNameValue(fieldValue)
                            } else if (field.lastNameLabelName == subFieldLinkName) {
                                recordValue.setLastNameValue(fieldValue)
                            } else if (field.suffixLabelName == subFieldLinkName) {
                                recordValue.setSuffixValue(fieldValue)
                            }
                        }
                    } else if (field.type == ZCFieldType.ADDRESS) {
                        if (fieldValue is String) {
                            if (field.addressLine1LabelName == subFieldLinkName) {
                                recordValue.setAddressLine1Value(fieldValue)
                            } else if (field.addressLine2LabelName == subFieldLinkName) {
                                recordValue.setAddressLine2Value(fieldValue)
                            } else if (field.districtCityLabelName == subFieldLinkName) {
                                recordValue.setDistrictCityValue(fieldValue)
                            } else if (field.stateProvinceLabelName == subFieldLinkName) {
                                recordValue.setStateProvinceValue(fieldValue)
                            } else if (field.postalCodeLabelName == subFieldLinkName) {
                                recordValue.setPostalCodeValue(fieldValue)
                            } else if (field.countryLabelName == subFieldLinkName) {
                                recordValue.setCountryValue(fieldValue)
                            } else if (field.latitudeLabelName.contains(subFieldLinkName)) {
                                recordValue.setLatitude(fieldValue)
                                // A coordinate written through this path marks the record as
                                // having coordinates.
                                recordValue.coordinatesAvailable = true
                            } else if (field.longitudeLabelName.contains(subFieldLinkName)) {
                                recordValue.setLongitude(fieldValue)
                                recordValue.coordinatesAvailable = true
                            }
                        }

                    }
                }

            }
        }


        // Writes every part of a composite value in one call. Empty parts are skipped, so they
        // leave the existing value in place rather than clearing it. For example, first name "Ann"
        // with an empty last name updates only the first name.
        fun setMappingValueInRecordValue(field: ZCField?, fieldValue: Any) {
            if (field != null) {
                val recordValue = field.recordValue
                if (recordValue != null) {
                    if (field.type == ZCFieldType.NAME) {
                        if (fieldValue is NameFieldValues) {
                            // The prefix follows the same rule as in the subfield method: it must
                            // equal the value of one of the field's prefix choices.
                            if (fieldValue.prefix.length > 0) {
                                val prefixChoicesList = field.prefixValues
                                for (choice in prefixChoicesList) {
                                    if (choice.value == fieldValue.prefix) {
                                        recordValue.setPrefixValue(fieldValue.prefix)
                                    }
                                }
                            }
                            if (fieldValue.firstName.length > 0) {
                                recordValue.setFirstNameValue(fieldValue.firstName)
                            }
                            if (fieldValue.lastName.length > 0) {
                                recordValue.setLastNameValue(fieldValue.lastName)
                            }
                            if (fieldValue.suffix.length > 0) {
                                recordValue.setSuffixValue(fieldValue.suffix)
                            }
                        }
                    } else if (field.type == ZCFieldType.ADDRESS) {
                        if (fieldValue is AddressFieldValues) {
                            if (fieldValue.addressLine1.length > 0) {
                                recordValue.setAddressLine1Value(fieldValue.addressLine1)
                            }
                            if (fieldValue.addressLine2.length > 0) {
                                recordValue.setAddressLine2Value(fieldValue.addressLine2)
                            }
                            if (fieldValue.districtCity.length > 0) {
                                recordValue.setDistrictCityValue(fieldValue.districtCity)
                            }
                            if (fieldValue.stateProvince.length > 0) {
                                recordValue.setStateProvinceValue(fieldValue.stateProvince)
                            }
                            if (fieldValue.postalCode.length > 0) {
                                recordValue.setPostalCodeValue(fieldValue.postalCode)
                            }
                            if (fieldValue.country.length > 0) {
                                recordValue.setCountryValue(fieldValue.country)
                            }
                            // Coordinates are copied only when the field captures geo coordinates.
                            // Unlike the subfield path, this branch does not set
                            // coordinatesAvailable.
                            if (field.isCaptureGeoCoordinates) {
                                if (fieldValue.latitude.length > 0) {
                                    recordValue.setLatitude(fieldValue.latitude)
                                }
                                if (fieldValue.longitude.length > 0) {
                                    recordValue.setLongitude(fieldValue.longitude)
                                }
                            }
                        }

                    } else if (field.type == ZCFieldType.AR_FIELD) {
                        // For an AR field, the given model replaces the selected model on the
                        // record value.
                        if (fieldValue is ARModel) {
                            val arRecordValue = field.recordValue
                            if (arRecordValue != null) {
                                arRecordValue.selectedARModel = fieldValue
                            }
                        }
                    } else {
                        // Every other field type takes only a String, passed straight to setValue.
                        // Values of any other type are ignored without error.
                        if (fieldValue is String) {
                            field.recordValue?.setValue(fieldValue)
                        }
                    }
                }

            }
        }
    }
}
