/*
 * Pairs a digit-group separator with a decimal separator for each number display style.
 */
package com.zoho.creator.framework.model.components.form

/**
 * How a number field shows its value: the digit-group separator (null = no grouping) and the
 * decimal separator. For example COMMA_DOT shows 1234.5 as "1,234.5", DOT_COMMA as "1.234,5".
 */
enum class ZCNumberFormat(val groupSeparator: Char?, val decimalSeparator: Char) {
    /**
     * Default format of every new ZCField.
     */
    PLAIN(null, '.'),
    COMMA_DOT(',', '.'),
    DOT_COMMA('.', ',')
}
