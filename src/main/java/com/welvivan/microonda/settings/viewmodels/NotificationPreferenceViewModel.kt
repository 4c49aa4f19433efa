/*
 * Loads the notification preference and saves edits to it, keeping two pieces of state between
 * calls: notificationPreference, the last preference fetched successfully, and notificationConfig,
 * the editable copy the screen toggles. A fetch must succeed before any save, because every save
 * path reads the stored preference through requireNotificationPreference. Fetch results reach the
 * screen through one shared LiveData, while each save returns a LiveData of its own. Only
 * ZCException and JSONException become ERROR resources; any other exception leaves the coroutine.
 */
package com.welvivan.microonda.settings.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.welvivan.microonda.R
import com.zoho.creator.framework.exception.ZCException
import com.zoho.creator.framework.model.notification.ZCNotificationCategory
import com.zoho.creator.framework.model.notification.preference.NotificationConfig
import com.zoho.creator.framework.model.notification.preference.NotificationPreference
import com.zoho.creator.framework.repository.datasource.remote.NotificationPreferenceRemoteDataSource
import com.zoho.creator.framework.repository.datasource.remote.impl.NotificationPreferenceRemoteDataSourceImpl
import com.zoho.creator.ui.base.AsyncProperties
import com.zoho.creator.ui.base.common.Resource
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Loads the user's notification preference from the server and saves changes to it. The screen
 * changes [notificationConfig] in place and hands it back to [saveNotificationConfig].
 */
class NotificationPreferenceViewModel(application: Application) : AndroidViewModel(application) {

    private val dataSource: NotificationPreferenceRemoteDataSource = NotificationPreferenceRemoteDataSourceImpl()

    private val preferenceLiveData = MutableLiveData<Resource<NotificationPreference>>()

    /** Null until the first fetch; then LOADING, then SUCCESS with the preference or ERROR. */
    val notificationPreferenceLiveData: LiveData<Resource<NotificationPreference>> = preferenceLiveData

    /**
     * Assigned only when a fetch succeeds; a failed fetch leaves the previous value, or null, in
     * place.
     */
    private var notificationPreference: NotificationPreference? = null

    /** The switches to save, kept equal to the stored preference except while a save runs. */
    val notificationConfig = NotificationConfig()

    fun fetchNotificationConfiguration(asyncProperties: AsyncProperties) {
        // Set before launch so observers see LOADING at once, even if the request finishes
        // quickly.
        preferenceLiveData.value = Resource.loading(asyncProperties)
        viewModelScope.launch {
            // The value is set directly, which LiveData allows only on the main thread;
            // viewModelScope's main dispatcher provides that.
            preferenceLiveData.value = try {
                val preference = dataSource.getNotificationPreferences().data
                notificationPreference = preference
                // The config is refilled before SUCCESS is posted, so an observer reacting to
                // SUCCESS already finds the switches set.
                resetConfigFrom(preference)
                Resource.success(preference, asyncProperties)
            } catch (e: ZCException) {
                Resource.error(e.message, asyncProperties, e)
            } catch (e: JSONException) {
                // JSON parse failures show the localized generic error text rather than the
                // exception message.
                Resource.error(errorMessage(), asyncProperties, e)
            }
        }
    }

    fun requireNotificationPreference(): NotificationPreference =
        notificationPreference ?: throw IllegalStateException("Notification preference not loaded")

    /**
     * Saves [config]. On success the stored preference takes its values; on failure the config is
     * set back to the stored preference, so a later save does not send the failed value again.
     */
    fun saveNotificationConfig(config: NotificationConfig, asyncProperties: AsyncProperties): LiveData<Resource<Boolean>> {
        // Starts as LOADING and is returned before the request runs; each call gets a new
        // LiveData.
        val result = MutableLiveData<Resource<Boolean>>(Resource.loading(asyncProperties))
        viewModelScope.launch {
            result.value = try {
                if (dataSource.saveNotificationPreference(config).data) {
                    val preference = requireNotificationPreference()
                    // Only categories present in the config are copied; the stored preference
                    // keeps its other categories unchanged.
                    config.categoryConfig.forEach { (category, enabled) -> preference.setEnabledForCategory(category, enabled) }
                    Resource.success(true, asyncProperties)
                } else {
                    // A false reply counts as a failure, so the switches go back to the stored
                    // values.
                    resetConfigFrom(requireNotificationPreference())
                    Resource.error(errorMessage(), asyncProperties)
                }
            } catch (e: ZCException) {
                resetConfigFrom(requireNotificationPreference())
                Resource.error(e.message, asyncProperties, e)
            } catch (e: JSONException) {
                resetConfigFrom(requireNotificationPreference())
                Resource.error(errorMessage(), asyncProperties, e)
            }
        }
        return result
    }

    private fun resetConfigFrom(preference: NotificationPreference) {
        // Cleared first, so a category the preference no longer reports does not keep an old
        // switch value.
        notificationConfig.categoryConfig.clear()
        for (category in ZCNotificationCategory.values()) {
            // Categories whose value is null are left out of the config, and so also out of the
            // save request body.
            preference.isEnabledForCategory(category)?.let { notificationConfig.setEnabledForCategory(category, it) }
        }
    }

    private fun errorMessage() = getApplication<Application>().getString(R.string.commonerror_erroroccured)
}
