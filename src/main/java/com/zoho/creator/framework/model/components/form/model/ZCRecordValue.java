/*
 * Mutable holder of the value a field has while its form is filled. One instance has slots for
 * every field kind side by side; nothing here ties a slot to the field's type, so callers decide
 * which slots to read and write. The field reference is fixed at construction. The two mapping
 * methods turn the chosen choice or choices into key strings for another form's field; everything
 * else is a getter and setter pair that stores what it is given without checks.
 */
package com.zoho.creator.framework.model.components.form.model;

import com.zoho.creator.framework.model.ar.ARModel;
import com.zoho.creator.framework.model.components.form.ZCChoice;
import com.zoho.creator.framework.model.components.form.ZCField;

import org.apache.commons.imaging.common.ImageMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The value a form field holds while the form is filled: plain text, the parts of a NAME or
 * ADDRESS, the chosen choice(s), a URL, subform rows, a picked file or image, or an AR model.
 */
public class ZCRecordValue {

    /**
     * The constructor does not register this value on the field, so ZCField.getRecordValue stays
     * as it was until setRecordValue is called.
     */
    private final ZCField field;
    private String value;
    /**
     * NAME parts start null, unlike ZCField's part labels, which start empty.
     */
    private String prefixValue, firstNameValue, lastNameValue, suffixValue;
    /**
     * Address parts and coordinates are all stored as strings; nothing here parses the
     * coordinates.
     */
    private String addressLine1Value, addressLine2Value, districtCityValue, stateProvinceValue,
            postalCodeValue, countryValue, latitude, longitude;
    /**
     * False until set; not derived from latitude or longitude.
     */
    private boolean coordinatesAvailable;
    /**
     * Null means no single choice is chosen; getChoiceKeyForMapping then returns null.
     */
    private ZCChoice choiceValue;
    /**
     * Starts empty; the setter also accepts null, which getChoicesStringForMapping treats like an
     * empty list.
     */
    private List<ZCChoice> choiceValues = new ArrayList<>();
    private String urlValue, urlTitleValue, urlLinkNameValue;
    /**
     * Subform rows, each a map of string to string; starts empty and the setter keeps the given
     * list itself.
     */
    private List<Map<String, String>> subformEntries = new ArrayList<>();
    private String subformDisplayValue;
    private ARModel selectedARModel;
    private String filePath, fileName, fileValueId;
    private Object fileValue;
    /**
     * Image metadata from Apache Commons Imaging; null until set.
     */
    private ImageMetadata imageMetaData;
    private boolean fileUploadImageType, fileSelected;
    /**
     * Starts as an empty string, not null.
     */
    private String annotateJson = "";

    public ZCRecordValue(ZCField field) {
        this.field = field;
    }

    public ZCField getField() { return field; }

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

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
    public String getLatitude() { return latitude; }
    public void setLatitude(String latitude) { this.latitude = latitude; }
    public String getLongitude() { return longitude; }
    public void setLongitude(String longitude) { this.longitude = longitude; }
    public boolean getCoordinatesAvailable() { return coordinatesAvailable; }
    public void setCoordinatesAvailable(boolean available) { this.coordinatesAvailable = available; }

    public ZCChoice getChoiceValue() { return choiceValue; }
    public void setChoiceValue(ZCChoice choiceValue) { this.choiceValue = choiceValue; }
    public List<ZCChoice> getChoiceValues() { return choiceValues; }
    /**
     * Stores the given list itself; edits made through getChoiceValues change this value.
     */
    public void setChoiceValues(List<ZCChoice> choiceValues) { this.choiceValues = choiceValues; }

    /** Key of the chosen choice, as another form's field expects it; null when nothing is chosen. */
    public String getChoiceKeyForMapping() {
        // Example: a chosen choice with key "k1" gives "k1"; its shown value is never used.
        return choiceValue == null ? null : choiceValue.getKey();
    }

    /** Keys of the chosen choices joined with ","; null when nothing is chosen. */
    public String getChoicesStringForMapping() {
        // Null or empty gives null, never an empty string, so callers can test for null alone.
        if (choiceValues == null || choiceValues.isEmpty()) {
            return null;
        }
        StringBuilder keys = new StringBuilder();
        for (ZCChoice choice : choiceValues) {
            // A comma goes before every key but the first: keys "a", "b", "c" give "a,b,c", and a
            // single key gives "a". Keys are joined as they are, without escaping.
            if (keys.length() > 0) keys.append(',');
            keys.append(choice.getKey());
        }
        return keys.toString();
    }

    public String getUrlValue() { return urlValue; }
    public void setUrlValue(String urlValue) { this.urlValue = urlValue; }
    public String getUrlTitleValue() { return urlTitleValue; }
    public void setUrlTitleValue(String urlTitleValue) { this.urlTitleValue = urlTitleValue; }
    public String getUrlLinkNameValue() { return urlLinkNameValue; }
    public void setUrlLinkNameValue(String urlLinkNameValue) { this.urlLinkNameValue = urlLinkNameValue; }

    public List<Map<String, String>> getSubformEntries() { return subformEntries; }
    /**
     * Keeps the given list itself; later changes by the caller show through.
     */
    public void setSubformEntries(List<Map<String, String>> entries) { this.subformEntries = entries; }
    public String getSubformDisplayValue() { return subformDisplayValue; }
    public void setSubformDisplayValue(String value) { this.subformDisplayValue = value; }

    public ARModel getSelectedARModel() { return selectedARModel; }
    public void setSelectedARModel(ARModel selectedARModel) { this.selectedARModel = selectedARModel; }

    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getFileValueId() { return fileValueId; }
    public void setFileValueId(String fileValueId) { this.fileValueId = fileValueId; }
    public Object getFileValue() { return fileValue; }
    public void setFileValue(Object fileValue) { this.fileValue = fileValue; }
    public ImageMetadata getImageMetaData() { return imageMetaData; }
    public void setImageMetaData(ImageMetadata imageMetaData) { this.imageMetaData = imageMetaData; }
    public boolean getFileUploadImageType() { return fileUploadImageType; }
    public void setFileUploadImageType(boolean imageType) { this.fileUploadImageType = imageType; }
    public boolean isFileSelected() { return fileSelected; }
    public void setFileSelected(boolean fileSelected) { this.fileSelected = fileSelected; }
    public String getAnnotateJson() { return annotateJson; }
    /**
     * Accepts null, replacing the empty default.
     */
    public void setAnnotateJson(String annotateJson) { this.annotateJson = annotateJson; }
}
