/*
 * Converts numbers written in a given number format back to plain digits with "." as the decimal
 * point.
 */
package com.zoho.creator.framework.utils

import com.zoho.creator.framework.model.components.form.ZCNumberFormat

object NumberFormattingUtil {

    /**
     * Matches the whole string: an optional minus, ASCII digits, then optionally a point and more
     * digits; "5.", ".5" and "+5" all fail.
     */
    private val RAW_NUMBER = Regex("-?\\d+(\\.\\d+)?")

    /**
     * Turns a number shown in [numberFormat] back into raw data: group separators dropped and the
     * decimal separator made ".". With DOT_COMMA, "1.234,5" gives "1234.5". Returns null when the
     * value is null or is not a number in that format.
     */
    fun givenFormatToRawData(value: String?, numberFormat: ZCNumberFormat): String? {
        if (value == null) return null
        var raw = value.trim()
        // A format with no group separator skips this step; with a space separator, a no-break
        // space is removed as well.
        numberFormat.groupSeparator?.let { separator ->
            raw = raw.filterNot { it == separator || (separator == ' ' && it == '\u00A0') }
        }
        // Separators are removed before the decimal swap; in the other order, "1.234,5" would
        // become "1.234.5" and then lose every point, giving "12345".
        raw = raw.replace(numberFormat.decimalSeparator, '.')
        return if (RAW_NUMBER.matches(raw)) raw else null
    }
}
