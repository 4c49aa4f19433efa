/*
 * Records which categories the server reported as on or off and answers queries about them.
 */
package com.zoho.creator.framework.model.notification.preference

import com.zoho.creator.framework.model.notification.ZCNotificationCategory

/** The user's notification switches as the server reported them; a category it did not report is null. */
class NotificationPreference {
    private val enabledCategories = LinkedHashMap<ZCNotificationCategory, Boolean>()

    fun setEnabledForCategory(category: ZCNotificationCategory, enabled: Boolean) {
        enabledCategories[category] = enabled
    }

    fun isEnabledForCategory(category: ZCNotificationCategory): Boolean? = enabledCategories[category]

    /**
     * Returns false when no category was reported or when all were reported off; a single true
     * entry is enough to return true.
     */
    fun isNotificationEnabledForAnyCategory(): Boolean = enabledCategories.containsValue(true)
}
