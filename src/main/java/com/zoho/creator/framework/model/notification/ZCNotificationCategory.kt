/*
 * Names the fixed set of categories that the preference classes use as map keys, each paired with
 * its text key.
 */
package com.zoho.creator.framework.model.notification

/** A kind of notification the user can switch on or off; [key] is its name on the server. */
enum class ZCNotificationCategory(val key: String) {
    RECORD_MENTIONS("record_mentions"),
    APPROVAL("approval_workflow"),
    BLUE_PRINT_TRANSITION("blueprint")
}
