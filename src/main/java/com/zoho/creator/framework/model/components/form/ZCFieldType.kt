/*
 * Enumerates form field types; the companion's helpers, exposed to Java as static methods through
 * @JvmStatic, test a type's membership in fixed groups.
 */
package com.zoho.creator.framework.model.components.form

enum class ZCFieldType {
    SINGLE_LINE, MULTI_LINE, RICH_TEXT, EMAIL, URL, PHONE_NUMBER,
    NUMBER, DECIMAL, CURRENCY, PERCENTAGE,
    NAME, ADDRESS,
    DROPDOWN, RADIO_BUTTONS, MULTI_SELECT, CHECK_BOXES, DECISION_CHECK_BOX,
    IMAGE, SIGNATURE, FILE_UPLOAD, AUDIO, VIDEO,
    SUB_FORM, AR_FIELD;

    companion object {
        @JvmStatic
        fun isSingleChoiceField(type: ZCFieldType): Boolean = type == DROPDOWN || type == RADIO_BUTTONS

        /**
         * DECISION_CHECK_BOX belongs to neither choice group.
         */
        @JvmStatic
        fun isMultiChoiceField(type: ZCFieldType): Boolean = type == MULTI_SELECT || type == CHECK_BOXES

        /**
         * Only IMAGE counts as a photo field; SIGNATURE and FILE_UPLOAD do not.
         */
        @JvmStatic
        fun isPhotoField(type: ZCFieldType): Boolean = type == IMAGE

        /** Types typed on the number pad (phone numbers are checked apart by the callers). */
        @JvmStatic
        fun isNumberField(type: ZCFieldType): Boolean =
            type == NUMBER || type == DECIMAL || type == CURRENCY || type == PERCENTAGE
    }
}
