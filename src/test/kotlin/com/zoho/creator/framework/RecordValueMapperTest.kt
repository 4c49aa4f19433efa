/*
 * Checks RecordValueMapper, which turns report record values built on a ZCColumn into form record
 * values, type by type. report builds a value for column "f" with a given type and number format,
 * then fills its properties through a receiver lambda. toForm runs the single-argument
 * convertToFormRecordValue. The tests cover choices, URL, subform, name, address and file types,
 * mapping against a ZCForm that has the field, a round trip through convertToReportRecordValue,
 * and number text turned back into raw digits by format.
 */
package com.zoho.creator.framework

import com.zoho.creator.framework.model.components.form.ZCChoice
import com.zoho.creator.framework.model.components.form.ZCField
import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCForm
import com.zoho.creator.framework.model.components.form.ZCNumberFormat
import com.zoho.creator.framework.model.components.report.ZCColumn
import com.zoho.creator.framework.model.components.report.ZCRecordValue
import com.zoho.creator.framework.model.offline.OfflineRecordValue
import com.zoho.creator.framework.utils.NumberFormattingUtil
import com.zoho.creator.framework.utils.offline.RecordValueMapper
import com.zoho.creator.framework.model.components.form.model.ZCRecordValue as FormRecordValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Report record values come back as the matching form record values. */
class RecordValueMapperTest {

    /**
     * The format defaults to PLAIN, so only the number tests pass one.
     */
    private fun report(type: ZCFieldType, format: ZCNumberFormat = ZCNumberFormat.PLAIN, fill: ZCRecordValue.() -> Unit) =
        ZCRecordValue(ZCColumn("f", type, "F", format)).apply(fill)

    private fun toForm(value: ZCRecordValue): FormRecordValue = RecordValueMapper.convertToFormRecordValue(value)

    @Test
    fun choiceUrlSubformNameAndAddressValues() {
        val red = ZCChoice("r", "Red")
        val blue = ZCChoice("b", "Blue")
        // Checkbox choices map to their keys, not their display text, joined by a comma in list
        // order: Red and Blue give "r,b".
        assertEquals("r,b", toForm(report(ZCFieldType.CHECK_BOXES) { choiceValues = listOf(red, blue) }).choicesStringForMapping)
        // For a dropdown the key comes from choiceValue; value holds the display text "Red".
        assertEquals("r", toForm(report(ZCFieldType.DROPDOWN) { value = "Red"; choiceValue = red }).choiceKeyForMapping)

        val url = toForm(report(ZCFieldType.URL) { urlValue = "https://a.b"; urlTitleValue = "A"; urlLinkNameValue = "ab" })
        assertEquals(listOf("https://a.b", "A", "ab"), listOf(url.urlValue, url.urlTitleValue, url.urlLinkNameValue))

        val rows = listOf(mapOf("qty" to "2"))
        val subform = toForm(report(ZCFieldType.SUB_FORM) { subformEntriesKeyValueList = rows; subformDisplayValue = "1 row" })
        assertEquals(rows, subform.subformEntries)
        assertEquals("1 row", subform.subformDisplayValue)

        val name = toForm(report(ZCFieldType.NAME) { prefixValue = "Dr."; firstNameValue = "Ada"; lastNameValue = "King"; suffixValue = "" })
        // An empty suffix stays an empty string rather than becoming null.
        assertEquals(listOf("Dr.", "Ada", "King", ""), listOf(name.prefixValue, name.firstNameValue, name.lastNameValue, name.suffixValue))

        val address = toForm(report(ZCFieldType.ADDRESS) {
            addressLine1Value = "1 Road"; addressLine2Value = "Flat 2"; districtCityValue = "Town"; stateProvinceValue = "Kent"
            postalCodeValue = "CT1 1AA"; countryValue = "UK"; latitude = "51.5"; longitude = "-0.1"
        })
        assertEquals(listOf("1 Road", "Flat 2", "Town", "Kent", "CT1 1AA", "UK", "51.5", "-0.1"),
            listOf(address.addressLine1Value, address.addressLine2Value, address.districtCityValue, address.stateProvinceValue,
                address.postalCodeValue, address.countryValue, address.latitude, address.longitude))
        // With latitude and longitude given, the form value reports coordinates as available.
        assertTrue(address.coordinatesAvailable)
    }

    @Test
    fun imageSignatureAudioAndVideoFiles() {
        // The image case uses an OfflineRecordValue, whose annotateJson is carried over unchanged.
        val annotated = OfflineRecordValue(ZCColumn("f", ZCFieldType.IMAGE, "F")).apply {
            value = "img.png"; fileName = "img.png"; annotateJson = "{\"shapes\":[]}"
        }
        assertEquals("{\"shapes\":[]}", toForm(annotated).annotateJson)

        // Any object serves as file content; assertSame shows the mapper passes the same reference
        // through for both signature and video.
        val bytes = Any()
        assertSame(bytes, toForm(report(ZCFieldType.SIGNATURE) { fileValue = bytes }).fileValue)
        assertEquals("sign.png", toForm(report(ZCFieldType.SIGNATURE) { value = "x"; fileName = "sign.png" }).fileName)

        val audio = toForm(report(ZCFieldType.AUDIO) { value = "a"; fileName = "a.m4a"; filePath = "/data/a.m4a" })
        assertEquals("/data/a.m4a", audio.filePath)
        assertSame(bytes, toForm(report(ZCFieldType.VIDEO) { fileValue = bytes }).fileValue)
    }

    @Test
    fun formFieldIsUsedWhenTheFormHasIt() {
        val form = ZCForm()
        val field = ZCField("f", ZCFieldType.SINGLE_LINE, "F")
        form.addField(field)
        // The form has a field named "f" of the same type, so the mapped value uses that ZCField
        // instance instead of one built from the column.
        val mapped = RecordValueMapper.convertToFormRecordValue(form, report(ZCFieldType.SINGLE_LINE) { value = "hello" })
        assertSame(field, mapped.field)
        assertEquals("hello", mapped.value)

        // Form -> report -> form keeps the value.
        val back = toForm(RecordValueMapper.convertToReportRecordValue(mapped))
        assertEquals("hello", back.value)
    }

    @Test
    fun numbersAreTurnedBackIntoRawData() {
        // DOT_COMMA reads "." as grouping and "," as the decimal point, so "1.234,56" becomes
        // "1234.56".
        assertEquals("1234.56", toForm(report(ZCFieldType.CURRENCY, ZCNumberFormat.DOT_COMMA) { value = "1.234,56" }).value)
        // Text that does not parse as a number gives an empty string, not an exception.
        assertEquals("", toForm(report(ZCFieldType.DECIMAL, ZCNumberFormat.COMMA_DOT) { value = "12a" }).value)
        // The same text reads differently by format: a group separator in one, a decimal point in the other.
        assertEquals("1.234", NumberFormattingUtil.givenFormatToRawData("1.234", ZCNumberFormat.COMMA_DOT))
        assertEquals("1234", NumberFormattingUtil.givenFormatToRawData("1.234", ZCNumberFormat.DOT_COMMA))
        // Null input gives null, not an empty string.
        assertNull(NumberFormattingUtil.givenFormatToRawData(null, ZCNumberFormat.PLAIN))
    }
}
