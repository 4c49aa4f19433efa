/*
 * Collects the on/off switches to be saved for each category, kept in the order each category was
 * first set.
 */
package com.zoho.creator.framework.model.notification.preference

import com.zoho.creator.framework.model.notification.ZCNotificationCategory

/** The switches to save; only the categories set here are sent. */
class NotificationConfig {
    val categoryConfig = LinkedHashMap<ZCNotificationCategory, Boolean>()

    fun setEnabledForCategory(category: ZCNotificationCategory, enabled: Boolean): NotificationConfig {
        // Setting a category again overwrites its value but keeps its first position, as
        // LinkedHashMap does.
        categoryConfig[category] = enabled
        // Returning this allows calls to be chained on one config.
        return this
    }
}
