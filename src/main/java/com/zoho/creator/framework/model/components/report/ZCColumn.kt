package com.zoho.creator.framework.model.components.report

import com.zoho.creator.framework.model.components.form.ZCFieldType
import com.zoho.creator.framework.model.components.form.ZCNumberFormat

/** A report column: the form field it shows and how numbers are formatted in it. */
class ZCColumn(
    val fieldName: String,
    val type: ZCFieldType,
    val displayName: String,
    val numberFormat: ZCNumberFormat = ZCNumberFormat.PLAIN
)
