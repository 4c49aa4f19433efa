/*
 * Builds a lookup field's pass-param request from a source form, sends it through a Parcel, and
 * applies the received values to a second form. The private helpers create fields that already
 * have their own empty record value and are already added to the form, so the tests only fill in
 * values. The first test follows the data end to end: source record values, the built request and
 * its query string, the parcel copy, and then the target fields found by each key. The second test
 * calls the two setters directly on single fields to check what they accept.
 */
package com.zoho.creator.ui.form.util

import android.os.Parcel
import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.form.model.AddressFieldValues
import com.zoho.creator.framework.model.components.form.model.NameFieldValues
import com.zoho.creator.framework.model.components.form.model.ZCRecordValue
import com.zoho.creator.framework.utils.LookUpPassParamMappingData
import com.zoho.creator.ui.form.LookUpPassParamDataRequest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** A lookup's pass-param request built from one form, carried in a Parcel and applied to another form. */
@RunWith(RobolectricTestRunner::class)
class LookupPassParamTest {

    /**
     * Link name and display name are both [name]. The record value is attached before [setUp]
     * runs, so every helper-made field has a non-null recordValue that the tests can read with !!.
     */
    private fun field(form: ZCForm, name: String, type: ZCFieldType, setUp: ZCField.() -> Unit = {}) =
        ZCField(name, type, name).apply { recordValue = ZCRecordValue(this); setUp(); form.addField(this) }

    /**
     * Prefix choices are matched by their display text: "Dr." and "Mr." are accepted as prefixes
     * below, while "Lady" is not.
     */
    private fun nameField(form: ZCForm, name: String) = field(form, name, ZCFieldType.NAME) {
        prefixLabelName = "Prefix"; firstNameLabelName = "First"; lastNameLabelName = "Last"; suffixLabelName = "Suffix"
        prefixValues = listOf(ZCChoice("mr", "Mr."), ZCChoice("dr", "Dr."))
    }

    /**
     * With [geo] false the field keeps no latitude or longitude, as the second test shows.
     */
    private fun addressField(form: ZCForm, name: String, geo: Boolean) = field(form, name, ZCFieldType.ADDRESS) {
        districtCityLabelName = "City"; latitudeLabelName = "Latitude"; longitudeLabelName = "Longitude"; isCaptureGeoCoordinates = geo
    }

    @Test
    fun formValuesTravelInParcelAndFillTheLookupForm() {
        val source = ZCForm()
        nameField(source, "Name").recordValue!!.apply { prefixValue = "Dr."; firstNameValue = "Ada"; lastNameValue = "King" }
        addressField(source, "Address", true).recordValue!!.apply {
            addressLine1Value = "1 Road"; districtCityValue = "Town & Co=1"; countryValue = "UK"; latitude = "51.5"; longitude = "-0.1"
        }
        field(source, "Colour", ZCFieldType.DROPDOWN).recordValue!!.choiceValue = ZCChoice("r", "Red")
        field(source, "Notes", ZCFieldType.MULTI_LINE).recordValue!!.value = "line one\nline two"
        val lookup = field(source, "Customer", ZCFieldType.DROPDOWN) {
            lookUpPassParamMappingFieldsDataObject = LookUpPassParamMappingData().apply {
                // Keys are field names on the lookup's form and values are source fields. A
                // ".City" suffix on either side picks the address's City sub-field.
                mappingFieldsLinkNameHashMap = hashMapOf("Contact" to "Name", "Where" to "Address", "Shipping.City" to "Address.City",
                    "Tone" to "Colour", "Remarks" to "Notes")
                // Only "tone" and "town" reach the query string below. "who", which maps to the
                // composite Name field, adds no pair.
                queryParamMappingFieldsLinkNameHashMap = hashMapOf("tone" to "Colour", "town" to "Address.City", "who" to "Name")
            }
        }

        // The builder suspends, so runBlocking waits for it, and !! fails the test if it returns
        // null.
        val built = runBlocking { LookupPassParamFieldsDataUtil.getLookupPassParamParcelableDataObject(lookup, RuntimeEnvironment.getApplication()) }!!
        // Pair order is not fixed, so the pairs are compared as a set. A choice field sends its
        // key ("r", not "Red"), and values are form-encoded: "Town & Co=1" becomes
        // "Town+%26+Co%3D1" (space to +, & to %26, = to %3D).
        assertEquals(setOf("tone=r", "town=Town+%26+Co%3D1"), built.lookUpQueryString.split("&").toSet())
        val parcel = Parcel.obtain()
        built.writeToParcel(parcel, 0)
        // Reading must start at the beginning of what was written, or createFromParcel would read
        // past the data.
        parcel.setDataPosition(0)
        val request = LookUpPassParamDataRequest.CREATOR.createFromParcel(parcel)
        parcel.recycle()

        // Composite fields come back as value objects, while the multi-line notes come back as the
        // path of a file that holds the text.
        val values = request.resultHashMap!!
        assertEquals(setOf("Contact", "Where", "Shipping.City", "Tone", "Remarks"), values.keys)
        assertEquals(built.lookUpQueryString, request.lookUpQueryString)
        assertEquals(listOf(NameFieldValues::class, AddressFieldValues::class), listOf(values["Contact"]!!::class, values["Where"]!!::class))
        val notesPath = values["Remarks"] as String
        assertEquals("line one\nline two", File(notesPath).readText())

        // The lookup's form puts each value into the field its key names (a sub-field after the ".").
        val target = ZCForm()
        val contact = nameField(target, "Contact")
        val where = addressField(target, "Where", true)
        val shipping = addressField(target, "Shipping", false)
        val tone = field(target, "Tone", ZCFieldType.SINGLE_LINE)
        val remarks = field(target, "Remarks", ZCFieldType.MULTI_LINE)
        // Every key in the request must name a field added to target. "Shipping.City" is split
        // into the field "Shipping" and the sub-field "City".
        for ((key, value) in values) {
            if (key.contains(".")) {
                LookUpPassParamMappingData.setMappingValueInRecordValueForCompositeSubFields(
                    target.getField(key.substringBefore(".")), value, key.substringAfter("."))
            } else {
                LookUpPassParamMappingData.setMappingValueInRecordValue(target.getField(key), value)
            }
        }
        // Suffix stays null because the source never set one.
        contact.recordValue!!.let { assertEquals(listOf("Dr.", "Ada", "King", null), listOf(it.prefixValue, it.firstNameValue, it.lastNameValue, it.suffixValue)) }
        where.recordValue!!.let { assertEquals(listOf("1 Road", "UK", "51.5", "-0.1"), listOf(it.addressLine1Value, it.countryValue, it.latitude, it.longitude)) }
        // Shipping was made without coordinates, and only its City sub-field is mapped.
        assertEquals("Town & Co=1", shipping.recordValue!!.districtCityValue)
        assertEquals("r", tone.recordValue!!.value)
        // The target multi-line field receives the file path itself, not the file's text.
        assertEquals(notesPath, remarks.recordValue!!.value)
    }

    @Test
    fun prefixOnlyFromItsChoicesAndCoordinatesOnlyWhenCaptured() {
        val form = ZCForm()
        val name = nameField(form, "Name")
        LookUpPassParamMappingData.setMappingValueInRecordValue(name, NameFieldValues("Ada", "King", "Sir", ""))
        // "Lady" is not among the prefix choices, so prefixValue ends up null, while the first
        // name set just before is kept.
        LookUpPassParamMappingData.setMappingValueInRecordValueForCompositeSubFields(name, "Lady", "Prefix")
        assertNull(name.recordValue!!.prefixValue)
        assertEquals("Ada", name.recordValue!!.firstNameValue)
        // "Mr." matches a choice, so the same call now sets the prefix.
        LookUpPassParamMappingData.setMappingValueInRecordValueForCompositeSubFields(name, "Mr.", "Prefix")
        assertEquals("Mr.", name.recordValue!!.prefixValue)

        val address = addressField(form, "Address", false)
        // Latitude and longitude are passed in, but the field does not capture coordinates, so
        // both stay null while addressLine1 is still set.
        LookUpPassParamMappingData.setMappingValueInRecordValue(address, AddressFieldValues("1 Road", "", "", "", "", "", "51.5", "-0.1"))
        address.recordValue!!.let { assertEquals(listOf("1 Road", null, null), listOf(it.addressLine1Value, it.latitude, it.longitude)) }
    }
}
