/*
 * Keeps fields in insertion order; getField returns the first with a matching link name, or null.
 */
package com.zoho.creator.framework.model.components.form

class ZCForm {

    private val fields = ArrayList<ZCField>()

    /** Adds the field and makes this form its base form. */
    fun addField(field: ZCField) {
        fields.add(field)
        field.baseForm = this
    }

    fun getField(linkName: String): ZCField? = fields.firstOrNull { it.fieldName == linkName }
}
