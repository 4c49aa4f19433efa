/*
 * Holds one report cell as plain mutable state: a fixed column plus one group of properties for
 * each kind of field (text, choices, URL parts, subform rows, file, name parts and address parts).
 * Usually only the group that fits the column's type is filled, and the others keep their
 * defaults. Subclasses either add stored data or override the getters to read from elsewhere.
 */
package com.zoho.creator.framework.model.components.report;

import com.zoho.creator.framework.model.components.form.ZCChoice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The value of one column in a report record, as the report shows it. */
public class ZCRecordValue {

    /**
     * Set once by the constructor and never again, because there is no setter; a value cannot move
     * to another column.
     */
    private final ZCColumn field;
    private String value;
    private ZCChoice choiceValue;
    /**
     * Starts as an empty list, so a record with no choices reads as empty rather than null.
     */
    private List<ZCChoice> choiceValues = new ArrayList<>();
    private String urlValue, urlTitleValue, urlLinkNameValue;
    /**
     * Each map is one subform row; like the choice list, it starts empty.
     */
    private List<Map<String, String>> subformEntriesKeyValueList = new ArrayList<>();
    private String subformDisplayValue;
    private String fileName;
    private Object fileValue;
    /**
     * Starts as "", in line with the setter's null rule.
     */
    private String filePath = "";
    private String prefixValue, firstNameValue, lastNameValue, suffixValue;
    private String addressLine1Value, addressLine2Value, districtCityValue, stateProvinceValue,
            postalCodeValue, countryValue, latitude, longitude;

    /**
     * Every other property keeps its default until a setter fills it.
     */
    public ZCRecordValue(ZCColumn field) {
        this.field = field;
    }

    public ZCColumn getField() { return field; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    public ZCChoice getChoiceValue() { return choiceValue; }
    public void setChoiceValue(ZCChoice choiceValue) { this.choiceValue = choiceValue; }
    /**
     * Returns the held list itself, not a copy, so changes made through it alter this value.
     */
    public List<ZCChoice> getChoiceValues() { return choiceValues; }
    /**
     * Keeps the given list by reference, so later edits by the caller show up here.
     */
    public void setChoiceValues(List<ZCChoice> choiceValues) { this.choiceValues = choiceValues; }

    public String getUrlValue() { return urlValue; }
    public void setUrlValue(String urlValue) { this.urlValue = urlValue; }
    public String getUrlTitleValue() { return urlTitleValue; }
    public void setUrlTitleValue(String urlTitleValue) { this.urlTitleValue = urlTitleValue; }
    public String getUrlLinkNameValue() { return urlLinkNameValue; }
    public void setUrlLinkNameValue(String urlLinkNameValue) { this.urlLinkNameValue = urlLinkNameValue; }

    /**
     * Like the choice list, the held list itself is returned and shared.
     */
    public List<Map<String, String>> getSubformEntriesKeyValueList() { return subformEntriesKeyValueList; }
    public void setSubformEntriesKeyValueList(List<Map<String, String>> entries) { this.subformEntriesKeyValueList = entries; }
    public String getSubformDisplayValue() { return subformDisplayValue; }
    public void setSubformDisplayValue(String value) { this.subformDisplayValue = value; }

    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    /**
     * No type is enforced, so the reader must know what kind of object was stored.
     */
    public Object getFileValue() { return fileValue; }
    public void setFileValue(Object fileValue) { this.fileValue = fileValue; }
    /** Local path of the record's audio/video file; "" when it is not on the device. */
    public String getFilePath() { return filePath; }
    /**
     * Null is stored as "", so within this class getFilePath never returns null and callers can
     * test for emptiness alone.
     */
    public void setFilePath(String filePath) { this.filePath = filePath == null ? "" : filePath; }

    public String getPrefixValue() { return prefixValue; }
    public void setPrefixValue(String prefixValue) { this.prefixValue = prefixValue; }
    public String getFirstNameValue() { return firstNameValue; }
    public void setFirstNameValue(String firstNameValue) { this.firstNameValue = firstNameValue; }
    public String getLastNameValue() { return lastNameValue; }
    public void setLastNameValue(String lastNameValue) { this.lastNameValue = lastNameValue; }
    public String getSuffixValue() { return suffixValue; }
    public void setSuffixValue(String suffixValue) { this.suffixValue = suffixValue; }

    public String getAddressLine1Value() { return addressLine1Value; }
    public void setAddressLine1Value(String value) { this.addressLine1Value = value; }
    public String getAddressLine2Value() { return addressLine2Value; }
    public void setAddressLine2Value(String value) { this.addressLine2Value = value; }
    public String getDistrictCityValue() { return districtCityValue; }
    public void setDistrictCityValue(String value) { this.districtCityValue = value; }
    public String getStateProvinceValue() { return stateProvinceValue; }
    public void setStateProvinceValue(String value) { this.stateProvinceValue = value; }
    public String getPostalCodeValue() { return postalCodeValue; }
    public void setPostalCodeValue(String value) { this.postalCodeValue = value; }
    public String getCountryValue() { return countryValue; }
    public void setCountryValue(String value) { this.countryValue = value; }
    /**
     * Coordinates are kept as text, exactly as given; nothing here parses or range-checks them.
     */
    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
}
