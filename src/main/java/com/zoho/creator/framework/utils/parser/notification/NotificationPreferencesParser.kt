/*
 * Builds a NotificationPreference from a JSON response. A response code other than 3000 throws a
 * ZCException of type 5 with the server message. A response without a notification_category object
 * throws the same error type with its own resolution. Three boolean keys in that object are then
 * mapped onto notification categories: record_mentions, approval_workflow and blueprint.
 */
package com.zoho.creator.framework.utils.parser.notification

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.preference.NotificationPreference
import com.zoho.creator.framework.utils.JSONParserNew
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.parser.AbstractJsonObjectParser
import org.json.JSONObject

class NotificationPreferencesParser:AbstractJsonObjectParser<NotificationPreference>() {
    override suspend fun parseObject(jsonObject: JSONObject): NotificationPreference {
        val responseCode = JSONParserNew.parseCodeInResponse(jsonObject)
        if(responseCode != 3000){
            val errorMessage = jsonObject.optString("message",ZOHOCreator.getResourceString().getString("an_error_has_occured"))
            throw ZCException(
                errorMessage = errorMessage,
                errorType = 5,
                resolution = "Error code: $responseCode"
            )
        }
        // optJSONObject returns null both when the key is absent and when its value is not a JSON
        // object, so both cases end in the exception below.
        val notificationCategoryJsonObject = jsonObject.optJSONObject("notification_category")
        if(notificationCategoryJsonObject == null){
            throw ZCException(
                errorMessage = ZOHOCreator.getResourceString().getString("an_error_has_occured"),
                errorType = 5,
                resolution = "Notification category key not found"
            )
        }
        val notificationPreference = NotificationPreference()
        // A null result means the key was not found, and then the category is left untouched on
        // the new preference instead of being set to false.
        val recordsMentionsPref = JSONParserNew.parseBooleanIfKeyFound(notificationCategoryJsonObject, "record_mentions")
        if(recordsMentionsPref != null){
            notificationPreference.setEnabledForCategory(ZCNotificationCategory.RECORD_MENTIONS,recordsMentionsPref)
        }

        val approvalPreference = JSONParserNew.parseBooleanIfKeyFound(notificationCategoryJsonObject, "approval_workflow")
        if(approvalPreference != null){
            notificationPreference.setEnabledForCategory(ZCNotificationCategory.APPROVAL,approvalPreference)
        }

        val blueprintPreference = JSONParserNew.parseBooleanIfKeyFound(notificationCategoryJsonObject, "blueprint")
        if(blueprintPreference != null){
            notificationPreference.setEnabledForCategory(ZCNotificationCategory.BLUE_PRINT_TRANSITION,blueprintPreference)
        }

        // The preference can come back with none of the three categories set if the object holds
        // none of the keys.
        return notificationPreference
    }
}
