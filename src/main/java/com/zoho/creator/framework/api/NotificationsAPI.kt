/*
 * Defines the notification-preference endpoints and builds the save request body from a
 * NotificationConfig.
 */
package com.zoho.creator.framework.api

import com.zoho.creator.framework.model.notification.preference.NotificationConfig
import org.json.JSONException
import org.json.JSONObject

object NotificationsAPI {

    /**
     * Version 2 of the notification-preference calls. Fetch: GET, reply `{"code":3000,"notification_category":{key:bool}}`.
     * Save: POST of `{"notification_category":{key:bool}}` with the configured categories only, reply `{"code":3000,"status":"success"}`.
     */
    object V2 {
        private const val PREFERENCES_PATH = "/api/v2/notifications/preferences"

        fun getNotificationPreferencesURL(): ZCURL = ZCURL(PREFERENCES_PATH)

        fun getSaveNotificationPreferencesURL(): ZCURL = ZCURL("$PREFERENCES_PATH/update")

        @Throws(JSONException::class)
        fun getSaveNotificationPreferenceBodyJson(notificationConfig: NotificationConfig): JSONObject {
            val categories = JSONObject()
            // Only entries present in categoryConfig are written, each under its category's key;
            // categories the config lacks are not sent at all. An empty config gives
            // {"notification_category":{}}.
            for ((category, enabled) in notificationConfig.categoryConfig) {
                categories.put(category.key, enabled)
            }
            return JSONObject().put("notification_category", categories)
        }
    }
}
