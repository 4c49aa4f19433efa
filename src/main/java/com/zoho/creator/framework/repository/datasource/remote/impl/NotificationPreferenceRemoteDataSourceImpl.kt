/*
 * Reads and writes notification preferences over the network. Each method builds its endpoint from
 * NotificationsAPI.V2, sends the request through NetworkUtil, throws a ZCException if the reply
 * body is empty, and parses the body into the result type. Reading parses into a
 * NotificationPreference. Saving sends the NotificationConfig as a JSON string and parses the
 * reply into a Boolean. The class holds no fields, so the two methods share no state and can be
 * called in any order.
 */
package com.zoho.creator.framework.repository.datasource.remote.impl

import com.zoho.creator.framework.api.NotificationsAPI
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.notification.preference.NotificationConfig
import com.zoho.creator.framework.model.notification.preference.NotificationPreference
import com.zoho.creator.framework.network.NetworkUtil
import com.zoho.creator.framework.repository.datasource.remote.NotificationPreferenceRemoteDataSource
import com.zoho.creator.framework.utils.NetworkResponse
import com.zoho.creator.framework.utils.ZOHOCreator
import com.zoho.creator.framework.utils.parser.AbstractParser
import com.zoho.creator.framework.utils.parser.common.StatusSuccessMessageParser
import com.zoho.creator.framework.utils.parser.notification.NotificationPreferencesParser
import org.json.JSONException

class NotificationPreferenceRemoteDataSourceImpl : NotificationPreferenceRemoteDataSource {

    @Throws(ZCException::class)
    override suspend fun getNotificationPreferences(): NetworkResponse<NotificationPreference> {
        // The time is taken before the request so NetworkResponse.success receives it together
        // with the raw body.
        val startTime = System.currentTimeMillis()

        val api = NotificationsAPI.V2.getNotificationPreferencesURL()
        val response = NetworkUtil.postURLUsingGETMethod(api, "Get Notification Preferences API")
        // An empty body fails before any parsing is attempted, and the exception is tagged with
        // the API label and endpoint.
        if (response.isEmpty()) {
            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "").setApiDetails("Get notification Preferences", api.zcApi)
        }
        val parser: AbstractParser<NotificationPreference> = NotificationPreferencesParser()
        return NetworkResponse.success(parser.parse(response), response, startTime)
    }

    @Throws(ZCException::class, JSONException::class)
    override suspend fun saveNotificationPreference(notificationConfig: NotificationConfig): NetworkResponse<Boolean> {
        val startTime = System.currentTimeMillis()

        val api = NotificationsAPI.V2.getSaveNotificationPreferencesURL()
        // The config is turned into JSON through the API helper and sent as a string; building it
        // is where JSONException can arise.
        val requestBody = NotificationsAPI.V2.getSaveNotificationPreferenceBodyJson(notificationConfig).toString()
        val response = NetworkUtil.postURLUsingPostMethod(api, "Save Notification Preferences API", requestBody)
        if (response.isEmpty()) {
            throw ZCException(ZOHOCreator.resourceString.getString("an_error_has_occured"), 2, "").setApiDetails("Save notification Preferences", api.zcApi)
        }
        // A save reply holds only a status message, so it is reduced to a Boolean rather than a
        // preference object.
        val parser: AbstractParser<Boolean> = StatusSuccessMessageParser()
        return NetworkResponse.success(parser.parse(response), response, startTime)
    }
}
