package com.zoho.creator.framework.model.components.form

/** A request to bring a field (or, for NAME/ADDRESS, one of its parts by label) into focus. */
class FocusField(val zcField: ZCField, var subfieldName: String? = null)
