/*
 * Mutable model of one form field. Its link name, type and label are fixed by the constructor;
 * everything else starts at a default and changes through setters, which store what they are given
 * without checks. Choice-type tests delegate to ZCFieldType. The field points to its current
 * ZCRecordValue and to its ZCForm; ZCForm.addField sets the form, so a field never added keeps a
 * null base form. NAME and ADDRESS parts each pair a label, starting empty, with a shown flag,
 * starting false.
 */
package com.zoho.creator.framework.model.components.form;

import com.zoho.creator.framework.model.components.form.model.ZCRecordValue;
import com.zoho.creator.framework.utils.LookUpPassParamMappingData;

import java.util.ArrayList;
import java.util.List;

/**
 * A form field: its link name, type and label, the value being entered, and for NAME / ADDRESS
 * fields the label of each part and whether that part is shown.
 */
public class ZCField {

    private final String fieldName;
    private final ZCFieldType type;
    private final String displayName;
    /**
     * New fields show plain numbers: no digit grouping and '.' as the decimal separator.
     */
    private ZCNumberFormat numberFormat = ZCNumberFormat.PLAIN;
    /**
     * Null until set; building a ZCRecordValue for this field does not store it here.
     */
    private ZCRecordValue recordValue;
    private ZCForm baseForm;
    private LookUpPassParamMappingData lookUpPassParamMappingFieldsDataObject;
    /**
     * Starts as an empty list; the getter returns the list itself, so callers' changes alter the
     * field.
     */
    private List<ZCChoice> prefixValues = new ArrayList<>();
    private boolean captureGeoCoordinates;

    private String prefixLabelName = "", firstNameLabelName = "", lastNameLabelName = "", suffixLabelName = "";
    /**
     * Each flag is independent; nothing here requires at least one part to be shown.
     */
    private boolean prefix, firstName, lastName, suffix;

    /**
     * Latitude and longitude have labels but, unlike the other six parts, no shown flag.
     */
    private String addressLine1LabelName = "", addressLine2LabelName = "", districtCityLabelName = "",
            stateProvinceLabelName = "", postalCodeLabelName = "", countryLabelName = "",
            latitudeLabelName = "", longitudeLabelName = "";
    private boolean addressLine1, addressLine2, districtCity, stateProvince, postalCode, country;

    /**
     * The type is not checked here; a null type makes the choice checks below throw, because the
     * ZCFieldType helpers take a non-null parameter.
     */
    public ZCField(String fieldName, ZCFieldType type, String displayName) {
        this.fieldName = fieldName;
        this.type = type;
        this.displayName = displayName;
    }

    public String getFieldName() { return fieldName; }
    public ZCFieldType getType() { return type; }
    public String getDisplayName() { return displayName; }

    /**
     * True only for DROPDOWN and RADIO_BUTTONS.
     */
    public boolean isSingleChoiceField() { return ZCFieldType.isSingleChoiceField(type); }
    /**
     * True only for MULTI_SELECT and CHECK_BOXES; DECISION_CHECK_BOX is in neither group.
     */
    public boolean isMultiChoiceField() { return ZCFieldType.isMultiChoiceField(type); }

    public ZCNumberFormat getNumberFormat() { return numberFormat; }
    /**
     * Accepts null, after which getNumberFormat returns null rather than PLAIN.
     */
    public void setNumberFormat(ZCNumberFormat numberFormat) { this.numberFormat = numberFormat; }

    public ZCRecordValue getRecordValue() { return recordValue; }
    public void setRecordValue(ZCRecordValue recordValue) { this.recordValue = recordValue; }

    public ZCForm getBaseForm() { return baseForm; }
    public void setBaseForm(ZCForm baseForm) { this.baseForm = baseForm; }

    public LookUpPassParamMappingData getLookUpPassParamMappingFieldsDataObject() { return lookUpPassParamMappingFieldsDataObject; }
    public void setLookUpPassParamMappingFieldsDataObject(LookUpPassParamMappingData data) { this.lookUpPassParamMappingFieldsDataObject = data; }

    public List<ZCChoice> getPrefixValues() { return prefixValues; }
    /**
     * Keeps the given list itself, so later changes to it by the caller show through here.
     */
    public void setPrefixValues(List<ZCChoice> prefixValues) { this.prefixValues = prefixValues; }

    public boolean isCaptureGeoCoordinates() { return captureGeoCoordinates; }
    public void setCaptureGeoCoordinates(boolean capture) { this.captureGeoCoordinates = capture; }

    /**
     * Labels of the four NAME parts; the setters accept null, replacing the empty default.
     */
    public String getPrefixLabelName() { return prefixLabelName; }
    public void setPrefixLabelName(String label) { this.prefixLabelName = label; }
    public String getFirstNameLabelName() { return firstNameLabelName; }
    public void setFirstNameLabelName(String label) { this.firstNameLabelName = label; }
    public String getLastNameLabelName() { return lastNameLabelName; }
    public void setLastNameLabelName(String label) { this.lastNameLabelName = label; }
    public String getSuffixLabelName() { return suffixLabelName; }
    public void setSuffixLabelName(String label) { this.suffixLabelName = label; }

    /**
     * Whether each NAME part is shown.
     */
    public boolean isPrefix() { return prefix; }
    public void setPrefix(boolean shown) { this.prefix = shown; }
    public boolean isFirstName() { return firstName; }
    public void setFirstName(boolean shown) { this.firstName = shown; }
    public boolean isLastName() { return lastName; }
    public void setLastName(boolean shown) { this.lastName = shown; }
    public boolean isSuffix() { return suffix; }
    public void setSuffix(boolean shown) { this.suffix = shown; }

    /**
     * Labels of the ADDRESS parts and of its latitude and longitude.
     */
    public String getAddressLine1LabelName() { return addressLine1LabelName; }
    public void setAddressLine1LabelName(String label) { this.addressLine1LabelName = label; }
    public String getAddressLine2LabelName() { return addressLine2LabelName; }
    public void setAddressLine2LabelName(String label) { this.addressLine2LabelName = label; }
    public String getDistrictCityLabelName() { return districtCityLabelName; }
    public void setDistrictCityLabelName(String label) { this.districtCityLabelName = label; }
    public String getStateProvinceLabelName() { return stateProvinceLabelName; }
    public void setStateProvinceLabelName(String label) { this.stateProvinceLabelName = label; }
    public String getPostalCodeLabelName() { return postalCodeLabelName; }
    public void setPostalCodeLabelName(String label) { this.postalCodeLabelName = label; }
    public String getCountryLabelName() { return countryLabelName; }
    public void setCountryLabelName(String label) { this.countryLabelName = label; }
    public String getLatitudeLabelName() { return latitudeLabelName; }
    public void setLatitudeLabelName(String label) { this.latitudeLabelName = label; }
    public String getLongitudeLabelName() { return longitudeLabelName; }
    public void setLongitudeLabelName(String label) { this.longitudeLabelName = label; }

    /**
     * Shown flags of the six ADDRESS parts.
     */
    public boolean isAddressLine1() { return addressLine1; }
    public void setAddressLine1(boolean shown) { this.addressLine1 = shown; }
    public boolean isAddressLine2() { return addressLine2; }
    public void setAddressLine2(boolean shown) { this.addressLine2 = shown; }
    public boolean isDistrictCity() { return districtCity; }
    public void setDistrictCity(boolean shown) { this.districtCity = shown; }
    public boolean isStateProvince() { return stateProvince; }
    public void setStateProvince(boolean shown) { this.stateProvince = shown; }
    public boolean isPostalCode() { return postalCode; }
    public void setPostalCode(boolean shown) { this.postalCode = shown; }
    public boolean isCountry() { return country; }
    public void setCountry(boolean shown) { this.country = shown; }
}
