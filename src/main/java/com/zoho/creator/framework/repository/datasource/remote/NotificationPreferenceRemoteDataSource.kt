/*
 * Contract for loading and saving notification preferences from a remote source, with each
 * suspending call returning its parsed result wrapped in a NetworkResponse.
 */
package com.zoho.creator.framework.repository.datasource.remote

import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.notification.preference.NotificationConfig
import com.zoho.creator.framework.model.notification.preference.NotificationPreference
import com.zoho.creator.framework.utils.NetworkResponse
import org.json.JSONException

interface NotificationPreferenceRemoteDataSource {
    @Throws(ZCException::class)
    suspend fun getNotificationPreferences(): NetworkResponse<NotificationPreference>
    /**
     * Saving builds a JSON body, so it can also throw JSONException; the Boolean result carries
     * the parsed outcome of the save.
     */
    @Throws(ZCException::class, JSONException::class)
    suspend fun saveNotificationPreference(notificationConfig: NotificationConfig): NetworkResponse<Boolean>
}
